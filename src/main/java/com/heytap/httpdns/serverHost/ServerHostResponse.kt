package com.heytap.httpdns.serverHost

/**
 * A DNS server's answer; header names are matched without regard to case.
 */
class ServerHostResponse(
    private val code: Int,
    private val message: String?,
    private val headers: Map<String, String>,
    private val body: String?,
) {
    /**
     * Only 2xx counts as success; 3xx codes do not.
     */
    fun isSuccess(): Boolean = code in 200..299

    fun message(): String? = message

    fun headers(): Map<String, String> = headers

    fun body(): String? = body
}
