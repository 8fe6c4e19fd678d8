package com.altatix.cache

import java.time.Duration

/**
 * Bounds of an in-memory cache: [maxEntries], or [maxBytes] when set (which then needs a weigher),
 * and the optional [idle] and [age] expiry.
 */
data class MemoryPolicy(
    val maxEntries: Long,
    val maxBytes: Long? = null,
    val idle: Duration? = null,
    val age: Duration? = null,
)
