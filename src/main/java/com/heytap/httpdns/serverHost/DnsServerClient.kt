/*
 * Sends server-host requests over HttpURLConnection. The request method walks the host list, and
 * the exchange method builds the URL from the path and encoded parameters, sends it, and wraps the
 * code, message, headers and body into a response. The request's own checker, parser and filter
 * then decide the result. A failed exchange is logged, reported to the stat helper and parsed as a
 * null response, so the parser still decides what a failure yields.
 */
package com.heytap.httpdns.serverHost

import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import common.log.core.Logger
import httpdns.dao.DnsContext
import httpdns.dao.EnvVar
import net.httpdns.core.util.StringUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap

/**
 * Sends requests to the hosts of [config] in turn until one gives a result the request's filter
 * accepts; null when none does.
 */
class DnsServerClient(
    private val env: EnvVar,
    private val logger: Logger,
    private val statHelper: HttpStatHelper?,
    private val config: ServerHostConfig,
    private val dnsContext: DnsContext,
) {
    fun <T> request(request: ServerHostRequest<T>): T? {
        for (host in config.hosts()) {
            val response = try {
                exchange(host, request)
            } catch (e: IOException) {
                logger.warn(TAG, "request $host${request.path} failed: $e")
                statHelper?.reportHttpDns(false, request.path, host, env.region(), dnsContext.deviceInfo().adg(), "", e.toString())
                null
            }
            val result = request.parse(response)
            if (request.filter(result)) {
                return result
            }
            // With retry off, only the first host is tried, whatever its result.
            if (!request.retry) {
                break
            }
        }
        return null
    }

    private fun exchange(host: String, request: ServerHostRequest<*>): ServerHostResponse {
        // Example: parameters region and aug give "region=...&aug=...", each part passed through
        // StringUtils.encode. With no parameters the URL gets no question mark.
        val query = request.params.entries.joinToString("&") { "${StringUtils.encode(it.key)}=${StringUtils.encode(it.value)}" }
        val connection = URL(host + request.path + if (query.isEmpty()) "" else "?$query").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = if (request.get) "GET" else "POST"
            request.headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            request.body?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Codes of 400 and up are read from the error stream. Either stream may be null, which
            // leaves the body null.
            val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            // The status line's null key is skipped, and for a repeated header only the last value
            // is kept.
            connection.headerFields.forEach { (key, values) -> if (key != null && values.isNotEmpty()) headers[key] = values.last() }
            return ServerHostResponse(code, connection.responseMessage, headers, body)
        } finally {
            // Runs after the response is copied, and also when connecting or reading throws.
            connection.disconnect()
        }
    }

    private companion object {
        const val TAG = "DnsServerClient"
        const val TIMEOUT_MS = 10_000
    }
}
