package httpdns.core.api

/**
 * Reads the headers of a response to [url] through [headerGet].
 */
interface ResponseHeaderInterceptor {
    /**
     * headerGet takes a header name and gives null when the response lacks it.
     */
    fun handleResponseHeader(url: String, headerGet: (String) -> String?)
}
