package app.dns.allnet

/**
 * Whether all-net DNS is on, and the app's credentials and region for the all-net DNS server;
 * [dnsHandler] is told of request results.
 */
data class AllnetDnsConfig @JvmOverloads constructor(
    val enabled: Boolean = false,
    val region: String = "",
    val appId: String = "",
    val appSecret: String = "",
    val dnsHandler: CommandHandler? = null,
)
