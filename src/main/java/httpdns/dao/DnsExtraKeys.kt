package httpdns.dao

/**
 * The keys of the flags lookup interceptors leave on a DnsRequest.
 */
object DnsExtraKeys {
    /**
     * Interceptors that set these extras and those that read them must use these functions, so the
     * keys match.
     */
    fun forceLocalKey(): String = "force_local_dns"

    fun whiteListKey(): String = "in_white_list"

    fun dnUnitSetKey(): String = "dn_unit_set"
}
