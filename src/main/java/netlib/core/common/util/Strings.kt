/*
 * Extension that turns a null String into the empty string.
 */
package netlib.core.common.util

fun String?.toNonNullString(): String = this ?: ""
