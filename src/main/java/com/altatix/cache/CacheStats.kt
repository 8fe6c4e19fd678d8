package com.altatix.cache

/** How a cache answered: from what it held, by loading, or with a failed load. */
data class CacheStats(val hits: Long, val loads: Long, val failures: Long)
