package net.httpdns.core.env

/**
 * Values the DNS code shares; [DEFAULT_CARRIER] is the carrier of a device that reports none.
 */
enum class Globals(private val value: String) {
    /**
     * Its value is what DeviceComponent.carrier gives when there is no SIM operator.
     */
    DEFAULT_CARRIER("default");

    fun value(): String = value
}
