package com.heytap.httpdns

import java.util.concurrent.ConcurrentHashMap

/**
 * The in-memory side of a DNS cache: entries by cache key.
 */
class CacheStore<T> {
    private val memCache = ConcurrentHashMap<String, List<T>>()

    /**
     * Hands out the live map, so callers' writes change the cache itself.
     */
    fun memCache(): MutableMap<String, List<T>> = memCache
}
