package httpdns.dao

/**
 * How HTTP DNS runs for the app: whether it is on, the app's fields sent to the server, the hosts
 * always in the white list, and the unit-set rules.
 */
class HttpDnsConfig @JvmOverloads constructor(
    private val httpDnsEnabled: Boolean = false,
    private val region: String = "",
    private val appId: String = "",
    private val appVersion: String = "",
    private val innerWhiteList: List<String> = emptyList(),
    private val unitSetEnabled: Boolean = true,
    private val requireDnUnitSet: Boolean = false,
    private val aug: String = "",
) {
    /**
     * Defaults to false, so a config made with no arguments leaves HTTP DNS off.
     */
    fun isHttpDnsEnabled(): Boolean = httpDnsEnabled

    /**
     * Every string field defaults to empty and the white list to an empty list.
     */
    fun region(): String = region

    fun appId(): String = appId

    fun appVersion(): String = appVersion

    /**
     * These hosts count as in the white list whatever the server sends.
     */
    fun innerWhiteList(): List<String> = innerWhiteList

    /** When off, every IP the server gives gets the default unit set. */
    fun isUnitSetEnabled(): Boolean = unitSetEnabled

    /** When on, a host is refreshed after a connect failure only once the server gave it a unit set. */
    fun requireDnUnitSet(): Boolean = requireDnUnitSet

    fun aug(): String = aug
}
