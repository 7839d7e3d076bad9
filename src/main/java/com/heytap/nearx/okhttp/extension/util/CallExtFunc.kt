/*
 * Attaches extra per-call data to OkHttp calls without changing the Call type. A timing record,
 * statistics, RTT and network type live in a weakly keyed map, and any getter or setter creates
 * them on first access. The target IP and DNS type come instead from the request's RequestTag and
 * from the call itself. Event listeners mark timings as the call proceeds, and readers take them
 * back out step by step.
 */
package com.heytap.nearx.okhttp.extension.util

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import common.net.base.bean.RequestTag
import net.httpdns.core.util.TimeProvider
import java.util.Collections
import java.util.WeakHashMap

/** A call's timing marks, statistics, RTT and network, kept while the call lives. */
object CallExtFunc {
    /** When each step of the call last happened, in ms (0 until it has). */
    class CallTiming {
        /**
         * Each mark's ordinal is its slot in times, so adding a mark grows the array with it.
         */
        private enum class Mark { CALL_START, CALL_END, DNS_START, DNS_END, CONNECT_START, CONNECT_END, CONNECT_FAILED, TLS_START, TLS_END,
            REQUEST_HEADERS_START, REQUEST_HEADERS_END, REQUEST_BODY_START, REQUEST_BODY_END, RESPONSE_HEADERS_START, RESPONSE_HEADERS_END,
            BODY_START, BODY_END }

        /**
         * A slot stays 0 until its step is marked. A second mark of the same step overwrites the
         * first, so a repeated connect keeps only the last time.
         */
        private val times = LongArray(Mark.values().size)

        private fun mark(mark: Mark) {
            times[mark.ordinal] = TimeProvider.now()
        }

        fun markCallStart() = mark(Mark.CALL_START)
        fun markCallEnd() = mark(Mark.CALL_END)
        fun markDnsStart() = mark(Mark.DNS_START)
        fun markDnsEnd() = mark(Mark.DNS_END)
        fun markConnectStart() = mark(Mark.CONNECT_START)
        fun markConnectEnd() = mark(Mark.CONNECT_END)
        fun markConnectFailed() = mark(Mark.CONNECT_FAILED)
        fun markSecureConnectStart() = mark(Mark.TLS_START)
        fun markSecureConnectEnd() = mark(Mark.TLS_END)
        fun markRequestHeadersStart() = mark(Mark.REQUEST_HEADERS_START)
        fun markRequestHeadersEnd() = mark(Mark.REQUEST_HEADERS_END)
        fun markRequestBodyStart() = mark(Mark.REQUEST_BODY_START)
        fun markRequestBodyEnd() = mark(Mark.REQUEST_BODY_END)
        fun markResponseHeadersStart() = mark(Mark.RESPONSE_HEADERS_START)
        fun markResponseHeadersEnd() = mark(Mark.RESPONSE_HEADERS_END)
        fun markResponseBodyStart() = mark(Mark.BODY_START)
        fun markResponseBodyEnd() = mark(Mark.BODY_END)

        fun dnsStartTime() = times[Mark.DNS_START.ordinal]
        fun dnsEndTime() = times[Mark.DNS_END.ordinal]
        fun connectStartTime() = times[Mark.CONNECT_START.ordinal]
        fun connectEndTime() = times[Mark.CONNECT_END.ordinal]
        fun tlsStartTime() = times[Mark.TLS_START.ordinal]
        fun tlsEndTime() = times[Mark.TLS_END.ordinal]
        /**
         * The request counts as started when its headers start being written.
         */
        fun requestStartTime() = times[Mark.REQUEST_HEADERS_START.ordinal]
        fun responseHeadersStartTime() = times[Mark.RESPONSE_HEADERS_START.ordinal]
        fun responseHeadersEndTime() = times[Mark.RESPONSE_HEADERS_END.ordinal]
        fun bodyStartTime() = times[Mark.BODY_START.ordinal]
        fun bodyEndTime() = times[Mark.BODY_END.ordinal]
    }

    private class Ext {
        val timing = CallTiming()

        @Volatile
        var stat: CallStat? = null

        @Volatile
        var rtt: Long? = null

        @Volatile
        var networkType: String? = null
    }

    /**
     * Weak keys drop a call's data once the call itself is no longer reachable.
     */
    private val exts = Collections.synchronizedMap(WeakHashMap<Call, Ext>())

    /**
     * getOrPut is a check followed by a put. Locking the map, the same monitor synchronizedMap
     * uses, stops two threads from making separate Ext objects for one call.
     */
    private fun ext(call: Call): Ext = synchronized(exts) { exts.getOrPut(call) { Ext() } }

    /**
     * Never null, because the lookup creates the entry; reading rtt or stat likewise adds an entry
     * for a call that had none.
     */
    fun getCallTiming(call: Call): CallTiming? = ext(call).timing

    fun setCallStat(call: Call, stat: CallStat) {
        ext(call).stat = stat
    }

    fun getCallStat(call: Call): CallStat? = ext(call).stat

    /** The IP the call's last connection went to. */
    fun getTargetIp(call: Call): String? = call.request().tag(RequestTag::class.java)?.value

    fun getRtt(call: Call): Long? = ext(call).rtt

    fun setRtt(call: Call, rtt: Long) {
        ext(call).rtt = rtt
    }

    /**
     * Read from the call itself, not from this map.
     */
    fun getDnsType(call: Call): Int? = call.dnsType

    fun setNetworkType(call: Call, networkType: String) {
        ext(call).networkType = networkType
    }
}
