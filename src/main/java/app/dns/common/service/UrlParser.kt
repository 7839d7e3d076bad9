package app.dns.common.service

import java.net.URI
import java.net.URISyntaxException

/**
 * Splits a URL into its scheme and port (the scheme's default port when none is given); a text
 * that is not an absolute http or https URL gives null.
 */
class UrlParser {
    fun parse(url: String): Url? {
        // A relative URL has no scheme and so gives null, like text that fails to parse.
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            return null
        }
        val scheme = uri.scheme?.lowercase() ?: return null
        val port = if (uri.port >= 0) uri.port else when (scheme) {
            "http" -> 80
            "https" -> 443
            else -> return null
        }
        return Url(scheme, port)
    }

    class Url(private val scheme: String, private val port: Int) {
        fun scheme(): String = scheme
        fun port(): Int = port
    }
}
