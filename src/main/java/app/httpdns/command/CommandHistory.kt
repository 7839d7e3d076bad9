/*
 * Filters incoming commands by version and files them into two lists that callers read back as
 * copies. addCommand first drops any command whose version is not newer than the last one seen for
 * its class, urgent or regular. It then routes the command by type: some types are stored only
 * while active is true, one type clears the list and sets active to false, and another sets it
 * back to true. One type goes to a separate persistent list whatever the active state.
 */
package app.httpdns.command

internal class CommandHistory(
    private var lastRegularTime: Long,
    private var lastUrgentTime: Long,
    private val host: String,
    private var active: Boolean

) {

    private val commands: MutableList<CommandInfo> = mutableListOf()

    private val persistentCommands: MutableList<CommandInfo> = mutableListOf()

    fun addCommand(commandInfo: CommandInfo) {
        val type = commandInfo.cmd
        val time = commandInfo.version
        val args = commandInfo.args
        // 紧急命令与普通命令各自记录最新时间，不比其更新的命令直接丢弃
        if (CommandType.isUrgent(type)) {
            // Equal versions count as stale; with lastUrgentTime 5, a version-5 urgent command is
            // dropped.
            if (time <= lastUrgentTime) {
                return
            }
            // The watermark moves before the when block, so a command later ignored because active
            // is false still blocks older ones.
            lastUrgentTime = time
        } else {
            if (time <= lastRegularTime) {
                return
            }
            lastRegularTime = time
        }
        when (type) {
            GslbCommandHandler.CMD_RESET_DN_UNIT_SET_1 -> {
                if (active) {
                    commands += CommandInfo(type, time, args)
                }
            }
            GslbCommandHandler.CMD_FORCE_LOCAL_DNS_2 -> {
                // Only the regular list is wiped; persistentCommands keeps its entries.
                active = false
                commands.clear()
                commands += CommandInfo(type, time, args)
            }
            GslbCommandHandler.CMD_RESET_IP_LIST_3 -> {
                if (active) {
                    // Removes earlier entries of this type with versions up to this one, so only
                    // the newest of them remains.
                    commands.removeAll { it.cmd == type && it.version <= time }
                    commands += CommandInfo(type, time, args)
                }
            }
            GslbCommandHandler.CMD_DIRECT_DN_UNIT_SET_4 -> {
                if (active) {
                    commands.removeAll { it.cmd == type && it.version <= time }
                    commands += CommandInfo(type, time, args)
                }
            }
            GslbCommandHandler.CMD_RESET_DN_LIST_5 -> {
                // Stored even while inactive, and the clear for the force-local type never touches
                // this list.
                persistentCommands.removeAll { it.cmd == type && it.version <= time }
                persistentCommands += CommandInfo(type, time, args)
            }

            // 激活
            GslbCommandHandler.CMD_RESUME_HTTP_DNS_6 -> {
                active = true
                commands += CommandInfo(type, time, args)
            }
        }
    }

    fun getCommands(): List<CommandInfo> {
        // Returns a snapshot, so callers cannot change the stored list.
        return commands.toList()
    }

    fun getPersistentCommands(): List<CommandInfo> {
        return persistentCommands.toList()
    }
}
