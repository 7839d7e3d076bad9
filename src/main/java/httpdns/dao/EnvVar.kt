package httpdns.dao

/**
 * The DNS code's environment: build flavour, region, and the addresses of the HTTP DNS server and
 * the all-net DNS server, which come from the system properties [HTTP_DNS_SERVER] and
 * [ALLNET_DNS_SERVER] (base URLs); no host is written in.
 */
class EnvVar @JvmOverloads constructor(
    private val envVariant: BuildEnv = BuildEnv.RELEASE,
    private val region: String = "",
) {
    fun env(): BuildEnv = envVariant

    fun region(): String = region

    /** All-net DNS works where the env names an all-net DNS server. */
    fun isAllnetEnabled(): Boolean = System.getProperty(ALLNET_DNS_SERVER) != null

    fun httpDnsServer(): String = setting(HTTP_DNS_SERVER)

    fun allnetDnsServer(): String = setting(ALLNET_DNS_SERVER)

    /**
     * Read at every call, so a property set later is seen; an unset one throws
     * IllegalStateException.
     */
    private fun setting(property: String): String =
        System.getProperty(property) ?: throw IllegalStateException("EnvVar: set the server's base URL with -D$property")

    companion object {
        const val HTTP_DNS_SERVER = "httpdns.server"
        const val ALLNET_DNS_SERVER = "allnetdns.server"
    }
}
