package common.net.base.api

/** Whether requests' outcomes are reported to the DNS event sink; a HeyCenter component. */
class ReportSwitch(private val enabled: Boolean) {
    /**
     * Fixed at construction; changing it needs a new instance.
     */
    fun isEnabled(): Boolean = enabled
}
