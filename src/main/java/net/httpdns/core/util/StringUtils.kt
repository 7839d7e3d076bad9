package net.httpdns.core.util

import java.net.URLEncoder

object StringUtils {
    /** Trimmed and lower case; null gives "". */
    fun normalize(value: String?): String = value?.trim()?.lowercase() ?: ""

    /** URL-encoded as UTF-8; null gives "". */
    fun encode(value: String?): String = if (value == null) "" else URLEncoder.encode(value, "UTF-8")
}
