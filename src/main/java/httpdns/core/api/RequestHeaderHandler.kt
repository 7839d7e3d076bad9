package httpdns.core.api

/**
 * Gives the headers to add to a request for [url]; an empty value removes the header.
 */
interface RequestHeaderHandler {
    /**
     * Keys are header names; the map is built again for every request URL.
     */
    fun handleRequestHeader(url: String): Map<String, String>
}
