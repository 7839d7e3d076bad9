package com.heytap.nearx.okhttp.extension.util

import com.heytap.nearx.okhttp3.Response

/**
 * TAP-APP-CONF-VER carries "productId:version" entries, comma-separated: the SDK's own product
 * beside those the app's request already names.
 */
object AppConfVerUtil {
    private const val HEADER = "TAP-APP-CONF-VER"

    /**
     * Repeated headers and comma lists flatten alike; blank entries are dropped. Merging "p:3"
     * into "a:1, p:2" gives "a:1,p:3".
     */
    private fun entries(values: List<String>) = values.flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * An entry without a colon is its own product name.
     */
    private fun product(entry: String) = entry.substringBefore(":")

    /** [confVer] with the request's own entries of the other products. */
    fun mergeConfVer(confVer: String, originalValues: List<String>): String =
        (entries(originalValues).filter { product(it) != product(confVer) } + confVer).joinToString(",")

    /**
     * The response as the app sees it: the entry of the SDK's product ([appConfVer]'s) was for the
     * SDK and is taken out of TAP-APP-CONF-VER, which goes when nothing is left.
     */
    fun processResponse(response: Response, appConfVer: String): Response {
        val values = response.headers().values(HEADER)
        // The response is returned unchanged when there is no SDK entry or no header.
        if (appConfVer.isEmpty() || values.isEmpty()) return response
        // With appConfVer "p:3", a header "a:1, p:2" becomes "a:1"; a header holding only "p:2" is
        // removed.
        val rest = entries(values).filter { product(it) != product(appConfVer) }
        val builder = response.newBuilder().removeHeader(HEADER)
        if (rest.isNotEmpty()) builder.header(HEADER, rest.joinToString(","))
        return builder.build()
    }
}
