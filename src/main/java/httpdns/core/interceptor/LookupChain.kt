package httpdns.core.interceptor

import httpdns.core.model.DnsRequest
import httpdns.core.model.DnsResponse

/**
 * Hands a request to the interceptor at [index]; that one's proceed goes on to the next.
 */
class LookupChain(
    private val interceptors: List<LookupInterceptor>,
    private val index: Int,
    private val request: DnsRequest,
) : LookupChain.Chain {

    interface Chain {
        fun request(): DnsRequest

        fun proceed(request: DnsRequest): DnsResponse
    }

    /**
     * The request this chain was made with; an interceptor may pass a changed one to proceed.
     */
    override fun request(): DnsRequest = request

    /**
     * Each proceed makes a chain one step on, so the last interceptor must answer without proceed,
     * or the list index runs past its end.
     */
    override fun proceed(request: DnsRequest): DnsResponse =
        interceptors[index].intercept(LookupChain(interceptors, index + 1, request))
}
