/*
 * Filters lines against a level that can change at runtime and sends what passes to
 * android.util.Log or to an installed Builder. The five level methods all funnel into write.
 */
package common.log.core

import android.util.Log

/**
 * The project's one logger: writes to android.util.Log at [level] and above, under "[tag]:tag",
 * or hands each line to the [Builder] set with [setBuilder].
 */
class Logger @JvmOverloads constructor(
    @Volatile var level: LogLevel = LogLevel.LEVEL_ERROR,
    private val tag: String = ""
) {

    /** Takes the lines in place of android.util.Log. */
    fun interface Builder {
        fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?)
    }

    /**
     * Volatile, so a builder set on one thread is seen by writes on others.
     */
    @Volatile
    private var builder: Builder? = null

    fun setBuilder(builder: Builder) {
        this.builder = builder
    }

    @JvmOverloads
    fun verbose(tag: String, message: String, throwable: Throwable? = null) =
        write(LogLevel.LEVEL_VERBOSE, tag, message, throwable)

    @JvmOverloads
    fun debug(tag: String, message: String, throwable: Throwable? = null) =
        write(LogLevel.LEVEL_DEBUG, tag, message, throwable)

    @JvmOverloads
    fun info(tag: String, message: String, throwable: Throwable? = null) =
        write(LogLevel.LEVEL_INFO, tag, message, throwable)

    @JvmOverloads
    fun warn(tag: String, message: String, throwable: Throwable? = null) =
        write(LogLevel.LEVEL_WARNING, tag, message, throwable)

    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) =
        write(LogLevel.LEVEL_ERROR, tag, message, throwable)

    private fun write(at: LogLevel, tag: String, message: String, throwable: Throwable?) {
        // With level LEVEL_ERROR (6), a debug line (3) is dropped and an error line (6) is kept.
        // LEVEL_NONE (8) is above every level the methods write at, so it silences all of them.
        if (at.priority < level.priority) return
        // Own tag "ad" with call tag "net" gives "ad:net"; an empty own tag leaves just "net".
        val fullTag = if (this.tag.isEmpty()) tag else "${this.tag}:$tag"
        // Read once into a local, so a concurrent setBuilder cannot change it between the null
        // check and the call.
        val custom = builder
        if (custom != null) {
            custom.log(at, fullTag, message, throwable)
        } else {
            Log.println(at.priority, fullTag, if (throwable == null) message else message + '\n' + Log.getStackTraceString(throwable))
        }
    }
}
