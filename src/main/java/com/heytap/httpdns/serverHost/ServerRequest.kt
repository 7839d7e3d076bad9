package com.heytap.httpdns.serverHost

/**
 * Starts a [ServerHostRequest] to [path]: the parser set last fixes its result type.
 */
class ServerRequest(private val path: String, private val retry: Boolean) {
    private var checker: (ServerHostResponse) -> Boolean = { true }

    fun setChecker(checker: (ServerHostResponse) -> Boolean) {
        this.checker = checker
    }

    /**
     * The checker is copied at this call, so setChecker afterwards does not reach the returned
     * request.
     */
    fun <T> setParser(parser: (ServerHostResponse?) -> T?): ServerHostRequest<T?> =
        ServerHostRequest<T?>(path, retry).withParser(parser).also { it.checker = checker }
}
