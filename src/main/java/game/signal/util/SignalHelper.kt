package game.signal.util

import app.log.SignalLog

object SignalHelper {

    /** Runs one call to the signal service; a failure is logged under [tag] and answered with null. */
    fun <T> call(tag: String, name: String, block: () -> T?): T? {
        return try {
            // Only Exception is caught; an Error still propagates to the caller.
            block()
        } catch (e: Exception) {
            SignalLog.error(tag, "$name error", e)
            null
        }
    }
}
