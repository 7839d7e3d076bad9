/*
 * Holds one parsed GSLB command: code, version and arguments.
 */
package app.httpdns.command

data class CommandInfo(
    val cmd: Int,
    val version: Long,
    val args: MutableList<String>?
)
