package httpdns.core.model

import okhttp3.httpdns.IpInfo

/**
 * The answer to a [DnsRequest]: the IPs found and a result code (100 for an answer).
 */
class DnsResponse private constructor(
    val request: DnsRequest,
    val code: Int,
    val ipList: List<IpInfo>,
) {
    class Builder(private val request: DnsRequest) {
        private var code = 0
        private var ipList: List<IpInfo> = emptyList()

        fun ipList(ipList: MutableList<IpInfo>) = apply { this.ipList = ipList }

        fun code(code: Int) = apply { this.code = code }

        fun build() = DnsResponse(request, code, ipList)
    }
}
