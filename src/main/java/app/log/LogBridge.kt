package app.log

import android.util.Log

/**
 * Log tree that writes to android.util.Log under the tag "Signal" (or "Signal->tag").
 *
 * [prefix] marks the process in logcat: feature, oiface or main.
 * Lines are only written while debug logging for "Signal" is enabled on the device
 * or one of the QE log switches is on.
 */
class LogBridge(processName: String) : d.a.a_2.b_2() {

    private val prefix: String = when {
        "feature" in processName -> "[f] "
        "oiface" in processName -> "[o] "
        else -> "[m] "
    }

    companion object {
        /**
         * Read once when the class loads, so changing the device log level afterwards has no
         * effect until the process restarts.
         */
        private val loggable = Log.isLoggable("Signal", Log.DEBUG)
        private var qeLogOn: Boolean = false
        private var qeLogOnMtk: Boolean = false

        fun setLogSwitches(isQELogOn: Boolean, isQELogOnMTK: Boolean) {
            d.a.a_2.a.g("logSwitchChanged")
            qeLogOn = isQELogOn
            qeLogOnMtk = isQELogOnMTK
            d.a.a_2.a.g("logSwitchChanged  sIsQELogOn = %s", qeLogOn)
            d.a.a_2.a.g("logSwitchChanged  sIsQELogOnMTK = %s", qeLogOnMtk)
        }
    }

    /**
     * Ignores tag and priority: either every line is written or none is.
     */
    override fun i(tag: String?, priority: Int): Boolean {
        return loggable || qeLogOn || qeLogOnMtk
    }

    override fun j(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A null tag falls back to the bare "Signal" tag.
        val logTag = if (tag == null) "Signal" else "Signal->$tag"
        Log.println(priority, logTag, prefix + message)
        // The throwable goes out as a second ERROR line, whatever the priority of the message.
        if (t != null) {
            Log.println(
                Log.ERROR,
                logTag,
                prefix + "error - " + t.cause + ":" + t.message
            )
        }
    }
}
