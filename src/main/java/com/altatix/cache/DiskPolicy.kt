package com.altatix.cache

import java.time.Duration

/** Expiry of a disk space: scopes unread for [idle] are swept, and entries live for [age]. */
data class DiskPolicy(
    val idle: Duration? = null,
    val age: Duration? = null,
)
