package com.altatix.cache

/** One cache's line in a report; what its medium does not count is null. */
data class CacheReport(
    val name: String,
    val medium: String,
    val entries: Long,
    val bytes: Long? = null,
    val scopes: Int? = null,
    val hits: Long? = null,
    val loads: Long? = null,
    val failures: Long? = null,
    val policy: String,
)
