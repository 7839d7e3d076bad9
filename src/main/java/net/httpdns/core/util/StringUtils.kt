package net.httpdns.core.util

import java.net.URLEncoder

/**
 * In encode a space becomes '+', not %20; toHeaderValue drops non-ASCII characters without
 * escaping them.
 */
object StringUtils {
    /** Trimmed and lower case; null gives "". */
    fun normalize(value: String?): String = value?.trim()?.lowercase() ?: ""

    /** URL-encoded as UTF-8; null gives "". */
    fun encode(value: String?): String = if (value == null) "" else URLEncoder.encode(value, "UTF-8")

    fun orEmpty(value: String?): String = value ?: ""

    fun orZero(value: Int?): Int = value ?: 0

    /** Only the characters a header value may hold (tab, printable ASCII). */
    fun toHeaderValue(value: String): String = value.filter { it == '\t' || it in ' '..'~' }
}
