package com.heytap.httpdns.serverHost

object RequestTypes {
    /** Paths on a server whose address names the service itself, as the all-net DNS server's does. */
    enum class Type(private val value: String) {
        /**
         * The root path, for requests to a server's own address.
         */
        DEFAULT("/");

        fun value(): String = value
    }
}
