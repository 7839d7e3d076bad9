/*
 * Keeps per-request retry state in an Ext object stored as a tag on the request, so the state
 * travels with that request instance.
 */
package com.heytap.nearx.okhttp.extension.util

import com.heytap.nearx.okhttp3.Request
import common.net.base.bean.RequestTag

/** A request's retry count and state, last status and target IP, kept in its tags. */
object RequestExtFunc {
    private class Ext {
        @Volatile
        var retryTime = 0

        @Volatile
        var retrying = false

        @Volatile
        var lastResponseCode = 0
    }

    /**
     * Locked so that two threads can't each tag a fresh Ext and lose one's writes.
     */
    private fun ext(request: Request): Ext = synchronized(this) {
        request.tag(Ext::class.java) ?: Ext().also { request.tag(Ext::class.java, it) }
    }

    fun getRetryTime(request: Request): Int = ext(request).retryTime

    fun setRetryTime(request: Request, times: Int) {
        ext(request).retryTime = times
    }

    fun setRetryStatus(request: Request) {
        ext(request).retrying = true
    }

    fun setLastResponseCode(request: Request, code: Int) {
        ext(request).lastResponseCode = code
    }

    fun setTargetIP(request: Request, ip: String) {
        // Stored as a RequestTag, where CallExtFunc.getTargetIp reads it back; each call replaces
        // the previous IP.
        request.tag(RequestTag::class.java, RequestTag(ip))
    }
}
