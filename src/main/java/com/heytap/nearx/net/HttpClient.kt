/*
 * Sends a NetRequest and returns a NetResponse. The default client sends a GET over
 * HttpURLConnection, reads the whole body into memory and always disconnects.
 */
package com.heytap.nearx.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Runs the cloud config's HTTP requests. */
fun interface HttpClient {
    @Throws(IOException::class)
    fun execute(request: NetRequest): NetResponse

    companion object {
        private val DEFAULT = HttpClient { request ->
            val connection = URL(request.url()).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                // A negative timeout leaves the connection's own default.
                if (request.connectTimeout >= 0) connection.connectTimeout = request.connectTimeout
                if (request.readTimeout >= 0) connection.readTimeout = request.readTimeout
                request.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                val code = connection.responseCode
                // For status 400 and above the body comes from the error stream, which can be
                // null.
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                val headers = sortedMapOf<String, String>(String.CASE_INSENSITIVE_ORDER)
                // HttpURLConnection lists the status line under a null key, which is skipped;
                // repeated headers are joined with commas.
                connection.headerFields.forEach { (key, values) -> if (key != null) headers[key] = values.joinToString(",") }
                NetResponse(code, connection.responseMessage ?: "", headers, stream?.use { it.readBytes() })
            } finally {
                // Runs after the body is read, and also on any exception.
                connection.disconnect()
            }
        }

        /** A client over java.net's HttpURLConnection. */
        fun defaultClient(): HttpClient = DEFAULT
    }
}
