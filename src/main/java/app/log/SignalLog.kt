package app.log

/**
 * Logging facade: every call logs under the given tag through the installed [LogBridge].
 */
object SignalLog {

    fun verbose(tag: String, msg: String) {
        d.a.a_2.a.n(tag).a(msg)
    }

    fun info(tag: String, format: String, vararg args: Any) {
        d.a.a_2.a.n(tag).l(format, *args)
    }

    fun debug(tag: String, msg: String) {
        d.a.a_2.a.n(tag).g(msg)
    }

    fun error(tag: String, msg: String, t: Throwable? = null) {
        d.a.a_2.a.n(tag).b(t, msg)
    }

    fun plantProcessTree(processName: String) {
        // Installs the tree that every call above writes through; until it is installed, the calls
        // here have no LogBridge to reach.
        d.a.a_2.a.m(LogBridge(processName))
    }
}
