package com.heytap.nearx.tap

/** GSLB-OKHTTP: the version of the GSLB commands (TAP-GSLB) this client carries out. */
object GslbInfo {
    private const val VERSION = "1"

    /**
     * Sent as the GSLB-OKHTTP header's value.
     */
    fun headerValue(): String = VERSION
}
