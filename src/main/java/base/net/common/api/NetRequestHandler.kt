package base.net.common.api

import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import java.io.IOException

/** Runs a cloud-config request over the app's HTTP client; the client registers itself with HeyCenter. */
fun interface NetRequestHandler {
    /**
     * Network failures reach the caller as IOException.
     */
    @Throws(IOException::class)
    fun doRequest(request: NetRequest): NetResponse
}
