package base.net.common.model

/**
 * A request's own settings of the network SDK, set as the request's tag: custom headers on or off,
 * redirect and retry switches, and the counters of its DNS (389) and IP (399) retries.
 */
class ExtRequestTag @JvmOverloads constructor(
    val enableCustomizeHeader: Boolean = false,
    private val followRedirects: SwitchState = SwitchState.NONE,
    private val followRedirectsAlt: SwitchState = SwitchState.NONE,
    private val retryOnFailure: SwitchState = SwitchState.NONE,
) {
    /**
     * The count is volatile, so a read sees the latest set from any thread. Each set replaces the
     * count; there is no increment.
     */
    class Counter {
        @Volatile
        private var count = 0

        fun count(): Int = count

        fun setCount(count: Int) {
            this.count = count
        }
    }

    /**
     * Each tag has its own DNS and IP counters, starting at 0.
     */
    private val dnsRetry = Counter()
    private val ipRetry = Counter()

    @Volatile
    private var retryCode: Int? = null

    fun dnsRetryCounter(): Counter = dnsRetry

    fun ipRetryCounter(): Counter = ipRetry

    /** The status (389, 399) the request is a retry for, or null. */
    fun retryCode(): Int? = retryCode

    /**
     * Replaces any earlier code, so retryCode() gives the latest one set.
     */
    fun setRetryCode(code: Int) {
        retryCode = code
    }

    fun followRedirectsFlag(): SwitchState = followRedirects

    /** For a redirect to another scheme. */
    fun followRedirectsAltFlag(): SwitchState = followRedirectsAlt

    fun retryOnFailureFlag(): SwitchState = retryOnFailure
}
