package httpdns.core.interceptor

import httpdns.core.model.DnsResponse
import java.net.UnknownHostException

/**
 * One step of a DNS lookup: answers the chain's request or passes it on with [LookupChain.Chain.proceed].
 */
interface LookupInterceptor {
    /**
     * Declared for Java callers, which must then catch UnknownHostException.
     */
    @Throws(UnknownHostException::class)
    fun intercept(chain: LookupChain.Chain): DnsResponse
}
