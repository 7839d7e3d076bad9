package common.net.base.util

/** The text on one line, for reports and stored failure messages; null gives "". */
fun String?.sanitize(): String = this?.replace(Regex("\\s*[\\r\\n]+\\s*"), " ")?.trim() ?: ""
