package app.dns.common.service

/**
 * The device's carrier, as the DNS caches key their entries.
 */
interface CarrierInfo {
    /**
     * A change of carrier gives new cache keys, so entries from one carrier are kept apart from
     * another's.
     */
    val carrier: String
}
