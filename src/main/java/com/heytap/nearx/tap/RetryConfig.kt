package com.heytap.nearx.tap

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import java.util.concurrent.ConcurrentHashMap

/** The retry config's service: one row a host, with the connect-error retries it allows. */
interface RetryConfigService {
    fun retryConfigs(): List<RetryEntity>
}

class RetryEntity {
    @FieldIndex(1)
    var host: String = ""

    @FieldIndex(2)
    var retryTimes: Int = 0
}

/** The retries a product's cloud config allows a host after connect errors. */
class RetryConfig internal constructor(val productId: String) {
    @Volatile
    private var service: RetryConfigService? = null

    /**
     * Until this runs, retryTimes gives null for every host; for a host listed twice the last row
     * wins.
     */
    fun attach(cloudConfig: CloudConfigCtrl) {
        service = cloudConfig.create(RetryConfigService::class.java)
    }

    /** Null while the config names no retries for [host]. */
    fun retryTimes(host: String): Int? = service?.retryConfigs()?.lastOrNull { it.host == host }?.retryTimes
}

object RetryConfigProvider {
    /**
     * One RetryConfig per product, shared by every caller.
     */
    private val configs = ConcurrentHashMap<String, RetryConfig>()

    fun get(productId: String): RetryConfig = configs.getOrPut(productId) { RetryConfig(productId) }
}
