package app.dns.common.util

import java.security.MessageDigest

/**
 * Signs a request's text: the lower-case hex of its SHA-256 over UTF-8.
 */
object Signer {
    /**
     * Each byte becomes two hex digits, so the 32-byte digest gives 64 characters.
     */
    fun sign(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
