package com.heytap.httpdns.serverHost

import httpdns.dao.EnvVar

/**
 * The server hosts a [DnsServerClient] tries in turn: the [manager]'s list, then the preset host,
 * read when asked.
 */
class ServerHostConfig(private val presetHost: () -> String, private val manager: ServerHostManager? = null) {

    /**
     * The preset host comes last and duplicates are dropped, so it appears once even when the
     * manager lists it; both are read on each call.
     */
    fun hosts(): List<String> = (manager?.serverHosts().orEmpty() + presetHost()).distinct()

    companion object {
        /** With a server-host manager, the HTTP DNS server's hosts; without one, the all-net DNS server. */
        fun create(env: EnvVar, manager: ServerHostManager? = null): ServerHostConfig =
            if (manager == null) ServerHostConfig(env::allnetDnsServer) else ServerHostConfig(env::httpDnsServer, manager)
    }
}
