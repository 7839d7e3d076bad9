package net.httpdns.core.util

/**
 * The network SDK's one clock, in ms since the epoch.
 */
object TimeProvider {
    /**
     * Wall-clock time, so it jumps when the device clock is changed.
     */
    fun now(): Long = System.currentTimeMillis()
}
