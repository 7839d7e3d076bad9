package app.dns.common.model

/**
 * How a host was resolved; [value] is the number stored and passed around (0 for neither).
 */
enum class DnsType(val value: Int) {
    TYPE_LOCAL(0),
    TYPE_HTTP(1),
    TYPE_HTTP_ALLNET(2);

    /**
     * value() and type() both give the stored number, so callers of either see the same value.
     */
    fun value(): Int = value

    fun type(): Int = value

    companion object {
        /** Unknown values give [TYPE_LOCAL]. */
        fun fromValue(value: Int): DnsType = values().firstOrNull { it.value == value } ?: TYPE_LOCAL
    }
}
