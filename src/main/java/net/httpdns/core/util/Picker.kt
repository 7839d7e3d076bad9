package net.httpdns.core.util

import java.util.Random

/**
 * Picks one element of a list; null for an empty list.
 */
class Picker(private val source: Random) {
    fun <T> pick(list: List<T>): T? = if (list.isEmpty()) null else list[source.nextInt(list.size)]

    companion object {
        /**
         * One shared java.util.Random, which is thread-safe, so all threads may use it.
         */
        val random = Picker(Random())
    }
}
