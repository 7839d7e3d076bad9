/*
 * Stand-in for the obfuscated logging library's facade: m plants a tree, n sets the tag of the
 * next call, and the log calls go to every planted tree.
 */
package d.a.a_2

import java.util.concurrent.CopyOnWriteArrayList

object a {

    private val trees = CopyOnWriteArrayList<b_2>()

    private val forest = object : b_2() {
        override fun j(priority: Int, tag: String?, message: String, t: Throwable?) = Unit
        override fun a(message: String, vararg args: Any?) = trees.forEach { it.a(message, *args) }
        override fun g(message: String, vararg args: Any?) = trees.forEach { it.g(message, *args) }
        override fun l(message: String, vararg args: Any?) = trees.forEach { it.l(message, *args) }
        override fun b(t: Throwable?, message: String, vararg args: Any?) = trees.forEach { it.b(t, message, *args) }
    }

    @JvmStatic
    fun m(tree: b_2) {
        trees.add(tree)
    }

    @JvmStatic
    fun n(tag: String): b_2 {
        trees.forEach { it.explicitTag.set(tag) }
        return forest
    }

    @JvmStatic
    fun g(message: String, vararg args: Any?) = forest.g(message, *args)
}
