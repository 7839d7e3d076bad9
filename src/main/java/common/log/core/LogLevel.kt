package common.log.core

/**
 * Log levels, from the most to the least verbose: a logger writes a line only at its own level or above.
 */
enum class LogLevel(val priority: Int) {
    /**
     * Priorities equal android.util.Log's, so Log.println takes them unchanged.
     */
    LEVEL_VERBOSE(2),
    LEVEL_DEBUG(3),
    LEVEL_INFO(4),
    LEVEL_WARNING(5),
    LEVEL_ERROR(6),
    /**
     * Priority 7 is skipped. No write method logs at 8, so LEVEL_NONE as a logger's level drops
     * every line.
     */
    LEVEL_NONE(8)
}
