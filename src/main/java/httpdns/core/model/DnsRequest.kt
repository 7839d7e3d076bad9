package httpdns.core.model

import com.heytap.httpdns.dnsList.DnsIndex
import java.util.concurrent.ConcurrentHashMap

/**
 * A lookup of [address]; [tag] is the URL it is made for. Interceptors leave flags for later ones
 * in its extras.
 */
class DnsRequest(
    private val address: DnsIndex,
    private val tag: String,
    private val forceUpdate: Boolean = false,
) {
    /**
     * A concurrent map, so extras may be set and read from different threads.
     */
    private val extras = ConcurrentHashMap<String, Any>()

    fun address(): DnsIndex = address

    fun tag(): String = tag

    fun forceUpdate(): Boolean = forceUpdate

    fun putExtra(key: String, value: Any) {
        extras[key] = value
    }

    /**
     * A missing key or a non-Boolean value gives default.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = extras[key] as? Boolean ?: default
}
