package app.httpdns.command

/**
 * Command 5 (the global version) is urgent: it is ordered against the global version, every other
 * command against the host's.
 */
internal object CommandType {
    private const val CMD_GLOBAL_VERSION = 5

    /**
     * Only type 5 is ordered against the global version; every other type is ordered per host.
     */
    fun isUrgent(type: Int): Boolean = type == CMD_GLOBAL_VERSION
}
