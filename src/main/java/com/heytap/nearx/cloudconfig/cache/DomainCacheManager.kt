package com.heytap.nearx.cloudconfig.cache

import java.util.concurrent.ConcurrentHashMap

/** Times the area hosts in use: a host stays valid for an hour from the first check that sees it. */
class DomainCacheManager {
    private val seenAt = ConcurrentHashMap<String, Long>()

    fun isValid(host: String): Boolean {
        // An empty host is never valid and is not recorded.
        if (host.isEmpty()) return false
        val now = System.currentTimeMillis()
        // getOrPut records the first sighting. For example, a host seen at 0 ms stays valid until
        // 3,600,000 ms.
        if (now - seenAt.getOrPut(host) { now } < VALID_MILLIS) return true
        // An expired host is removed, so the next check starts a new hour from then.
        seenAt.remove(host)
        return false
    }

    companion object {
        private const val VALID_MILLIS = 60 * 60 * 1000L
        val instance = DomainCacheManager()
    }
}
