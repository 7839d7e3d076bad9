/*
 * Stand-in for the obfuscated logging library's tree: the base class a planted log tree extends.
 * Each log call checks i(tag, priority), formats the message and hands it to j(...).
 */
package d.a.a_2

import android.util.Log

abstract class b_2 {

    internal val explicitTag = ThreadLocal<String?>()

    open fun i(tag: String?, priority: Int): Boolean = true

    protected abstract fun j(priority: Int, tag: String?, message: String, t: Throwable?)

    /** Verbose. */
    open fun a(message: String, vararg args: Any?) = prepare(Log.VERBOSE, null, message, args)

    /** Debug. */
    open fun g(message: String, vararg args: Any?) = prepare(Log.DEBUG, null, message, args)

    /** Info. */
    open fun l(message: String, vararg args: Any?) = prepare(Log.INFO, null, message, args)

    /** Error. */
    open fun b(t: Throwable?, message: String, vararg args: Any?) = prepare(Log.ERROR, t, message, args)

    private fun prepare(priority: Int, t: Throwable?, message: String, args: Array<out Any?>) {
        val tag = explicitTag.get()
        explicitTag.remove()
        if (!i(tag, priority)) return
        j(priority, tag, if (args.isEmpty()) message else message.format(*args), t)
    }
}
