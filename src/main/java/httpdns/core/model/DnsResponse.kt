package httpdns.core.model

import app.httpdns.switcher.IpStrategy
import okhttp3.httpdns.IpInfo

/**
 * The answer to a [DnsRequest]: the IPs found, a result code (100 for an answer) and the IP strategy
 * the IPs were filtered by, if any.
 */
class DnsResponse private constructor(
    val request: DnsRequest,
    val code: Int,
    val ipList: List<IpInfo>,
    val strategy: IpStrategy?,
) {
    /**
     * toMutableList makes a new list, so changing the builder's list leaves this response
     * untouched.
     */
    fun toBuilder() = Builder(request).code(code).ipList(ipList.toMutableList()).strategy(strategy)

    class Builder(private val request: DnsRequest) {
        // A builder never given a code builds 0, not the answered code 100.
        private var code = 0
        private var ipList: List<IpInfo> = emptyList()
        private var strategy: IpStrategy? = null

        fun ipList(ipList: MutableList<IpInfo>) = apply { this.ipList = ipList }

        fun code(code: Int) = apply { this.code = code }

        fun strategy(strategy: IpStrategy?) = apply { this.strategy = strategy }

        fun build() = DnsResponse(request, code, ipList, strategy)
    }
}
