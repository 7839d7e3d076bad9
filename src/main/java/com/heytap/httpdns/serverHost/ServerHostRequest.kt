package com.heytap.httpdns.serverHost

/**
 * A request to a DNS server: its [path] and query parameters, a GET or (with [body]) a POST.
 * A response the [checker] refuses is parsed as none; a result the [filter] refuses makes the
 * client try the next server host when [retry] is set.
 */
class ServerHostRequest<T>(
    val path: String,
    val retry: Boolean = true,
    val headers: Map<String, String>? = null,
    val body: String? = null,
    val get: Boolean = true,
) {
    val params = LinkedHashMap<String, String>()
    var checker: (ServerHostResponse) -> Boolean = { true }
    /**
     * By default any non-null result is accepted.
     */
    var filter: (T) -> Boolean = { it != null }
    /**
     * lateinit: parse() throws if withParser() was never called.
     */
    private lateinit var parser: (ServerHostResponse?) -> T

    fun withParser(parser: (ServerHostResponse?) -> T): ServerHostRequest<T> = apply { this.parser = parser }

    fun addParam(key: String, value: String) {
        params[key] = value
    }

    /**
     * A refused response reaches the parser as null, the same as a failed exchange.
     */
    fun parse(response: ServerHostResponse?): T = parser(response?.takeIf(checker))
}
