package com.altatix.cache

/** The live entries of a disk space, their bytes and how many scopes hold them. */
data class DiskStats(val entries: Long, val bytes: Long, val scopes: Int)
