/*
 * Collects one call's statistics into a CallStat and reports them. callStart yields a CallStat
 * only while the config is enabled. The connection, header, end and exception hooks then fill its
 * common fields. callHttpBody or callQuicBody finishes by flattening it into a string map, logging
 * it and passing it to the statistic caller. HTTP DNS outcomes are only logged.
 */
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import app.dns.common.model.DnsType
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import common.log.core.Logger
import java.io.IOException

/**
 * The network SDK's statistics. An HTTP DNS request's outcome is written to the logger; with
 * [statConfig] enabled each call gets a [CallStat], which is written to the logger and handed to the
 * config's statistic caller once the call is over.
 */
class HttpStatHelper @JvmOverloads constructor(
    private val logger: Logger?,
    private val context: Context? = null,
    private val statConfig: HttpStatConfig? = null,
) {
    /**
     * Only logs; nothing here reaches the statistic caller.
     */
    fun reportHttpDns(
        isSuccess: Boolean,
        action: String,
        host: String,
        region: String,
        adg: String,
        aug: String,
        msg: String?,
    ) {
        logger?.debug(TAG, "httpdns ${if (isSuccess) "success" else "failure"} $action host:$host region:$region adg:$adg aug:$aug msg:$msg")
    }

    /** Null while statistics are off. */
    fun callStart(host: String, path: String, networkType: String): CallStat? =
        if (statConfig?.enable == true) CallStat(host, path, networkType) else null

    /**
     * Appends whatever protocol is current, one entry per acquired connection; nothing in this
     * class sets it, so it can be empty.
     */
    fun connAcquire(stat: CallStat, ip: String, dnsType: DnsType, network: String) {
        stat.commonStat.dnsType = dnsType.value
        stat.commonStat.protocols.add(stat.commonStat.protocol)
    }

    /**
     * Each failed attempt adds the ip and the exception to the error list.
     */
    fun connFailed(stat: CallStat, ip: String, dnsType: DnsType, exception: IOException) {
        stat.commonStat.dnsType = dnsType.value
        stat.commonStat.errorMessages.add("$ip $exception")
    }

    fun callResponseHeadersEnd(stat: CallStat, code: Int) {
        stat.commonStat.statusCode = code
    }

    /**
     * QUIC calls end the same way as HTTP ones.
     */
    fun callQuicEnd(stat: CallStat, isSuccess: Boolean) = callEnd(stat, isSuccess)

    fun callEnd(stat: CallStat, isSuccess: Boolean) {
        stat.commonStat.isSuccess = isSuccess
    }

    fun callException(stat: CallStat, exception: IOException) {
        stat.commonStat.errorMessages.add(exception.toString())
    }

    fun callHttpBody(stat: CallStat, isSuccess: Boolean) = report("http_call", stat, isSuccess)

    fun callQuicBody(stat: CallStat, isSuccess: Boolean) = report("quic_call", stat, isSuccess)

    /**
     * success is true only when both the call and the body succeeded. bodyException is true only
     * when the headers were in and the body then failed. Most lists join with commas, but errors
     * and extra times join with semicolons; an empty list gives an empty string.
     */
    private fun report(eventId: String, stat: CallStat, isSuccess: Boolean) {
        val common = stat.commonStat
        val http = stat.httpStat
        val values = mapOf(
            "host" to common.host, "path" to common.path, "networkType" to common.networkType, "targetIp" to common.targetIp,
            "protocols" to common.protocols.joinToString(","), "dnsType" to "${common.dnsType}", "statusCode" to "${common.statusCode}",
            "success" to "${common.isSuccess && isSuccess}", "bodyException" to "${stat.bodyException && !isSuccess}",
            "errors" to common.errorMessages.joinToString(";"), "dnsTimes" to http.dnsTimes.joinToString(","),
            "connectTimes" to http.connectTimes.joinToString(","), "tlsTimes" to http.tlsTimes.joinToString(","),
            "requestTimes" to http.requestTimes.joinToString(","), "responseHeaderTimes" to http.responseHeaderTimes.joinToString(","),
            "extraTimes" to http.extraTimes.joinToString(";"), "bodyTime" to "${http.bodyTime}",
        )
        logger?.debug(TAG, "$eventId $values")
        // Without a caller the event is only logged, and without a context it is not passed on
        // either.
        val caller = statConfig?.statisticCaller ?: return
        context?.let { caller.recordCustomEvent(it, APP_CODE, CATEGORY, eventId, values) }
    }

    companion object {
        private const val TAG = "HttpStatHelper"
        private const val CATEGORY = "network_stat"

        /** The network SDK's statistics type. */
        const val APP_CODE = 20214
    }
}
