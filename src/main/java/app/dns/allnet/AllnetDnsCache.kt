/*
 * Resolves one host to a list of IpInfo addresses and caches them per host and carrier. lookup
 * makes callers take turns on the instance monitor and delegates to loadDnsList. On the first
 * call, loadDnsList seeds the in-memory map from the database. After that it answers from memory,
 * or, unless only cached data is wanted or the last server request was under a minute ago, it
 * sends a signed request whose JSON reply parseResponse turns into IpInfo entries. Non-empty
 * results go back into the map and are written to the database on the I/O executor.
 */
package app.dns.allnet

import common.log.core.Logger
import app.dns.common.model.DnsType
import app.dns.common.service.CarrierInfo
import app.dns.common.service.UrlParser
import app.dns.common.util.Signer
import net.httpdns.core.util.StringUtils
import net.httpdns.core.util.TimeProvider
import httpdns.dao.DnsContext
import httpdns.dao.EnvVar
import httpdns.dao.HttpDnsDao
import com.heytap.httpdns.serverHost.RequestTypes
import com.heytap.httpdns.serverHost.DnsServerClient
import com.heytap.httpdns.serverHost.ServerHostConfig
import com.heytap.httpdns.serverHost.ServerHostRequest
import okhttp3.httpdns.IpInfo
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ExecutorService

class AllnetDnsCache(
    private val host: String,
    private val env: EnvVar,
    private val deviceResource: DnsContext,
    private val database: HttpDnsDao
) {

    /**
     * Guards only activeRequests. It is kept apart from the instance monitor so isRequesting does
     * not wait behind a lookup in progress.
     */
    private val lock = Any()
    // 键为 host + carrier
    private val ramCache = LinkedHashMap<String, List<IpInfo>>()
    /**
     * Number of lookup calls currently inside the method, including those still waiting for the
     * instance monitor.
     */
    private var activeRequests = 0
    private var cacheLoaded = false // 是否已经尝试从数据库中读取
    /**
     * Time of the last server request; the starting value of zero lets the first request through
     * the one-minute gap check.
     */
    private var lastRequestTime: Long = 0

    private val logger: Logger by lazy { deviceResource.logger() }
    private val executor: ExecutorService by lazy { deviceResource.ioExecutor() }
    private val carrierInfoProvider: CarrierInfo by lazy { deviceResource.carrierInfo() }
    private val urlParser: UrlParser? by lazy { DnsServiceLocator.getService() }
    private val serverHostClient: DnsServerClient by lazy {
        DnsServerClient(env, logger, null, ServerHostConfig.create(env), deviceResource)
    }

    // ============ 公共方法 ============

    fun lookup(
        url: String,
        onlyCache: Boolean,
        appId: String,
        appSecret: String
    ): List<IpInfo>? {
        // Counted before taking the instance monitor, so isRequesting also reports callers still
        // queued; the finally block undoes the count even when loading throws.
        synchronized(lock) {
            activeRequests++
        }
        try {
            synchronized(this) {
                logger.debug(TAG, "getDnsListImpl. start lookup url:$url, onlyCache:$onlyCache")
                return loadDnsList(url, onlyCache, appId, appSecret).also {
                    logger.debug(TAG, "getDnsListImpl. lookup over. url:$url, onlyCache:$onlyCache")
                }
            }
        } finally {
            synchronized(lock) {
                activeRequests--
            }
        }
    }

    fun isRequesting(): Boolean =
        synchronized(lock) { activeRequests > 0 }

    fun clearCache() {
        // Taken like a lookup, so a lookup that holds this object meanwhile is not raced.
        synchronized(this) { ramCache.clear() }
    }

    // ============ 私有方法 ============
    private fun loadDnsList(url: String, onlyCache: Boolean, appId: String, appSecret: String): List<IpInfo>? {
        val carrier = carrierInfoProvider.carrier

        // 1. 首次调用时从数据库读取记录到内存缓存
        if (!cacheLoaded) {
            // Set before the query, so the database is read at most once per instance even if the
            // query throws.
            cacheLoaded = true
            val dbRecords = database.queryIpInfoMap(DnsType.TYPE_HTTP_ALLNET)
            ramCache.putAll(dbRecords)
            logger.debug(TAG, "getDnsListImpl. read from db to cache. host:$host,$dbRecords,carrier:$carrier")
        }

        // 2. 检查内存缓存
        val ramData = ramCache[host + carrier]?.toMutableList()
        if (!ramData.isNullOrEmpty()) {
            logger.debug(TAG, "getDnsListImpl. got ram cache for host:$host, carrier:$carrier")
            return ramData
        }

        if (onlyCache) {
            logger.debug(TAG, "getDnsListImpl. return for only cache. host:$host, carrier:$carrier")
            return null
        }

        // 避免请求间隔太短
        val now = TimeProvider.now()
        // Example: a request at t = 10_000 and a call at t = 50_000 give a gap of 40_000, which is
        // under 60_000, so null is returned without contacting the server.
        if (now - lastRequestTime < 60_000) {
            logger.debug(TAG, "getDnsListImpl. return for req gap less than 60_000 ms. host:$host, carrier:$carrier")
            return null
        }
        logger.debug(TAG, "getDnsListImpl. request from server. host:$host, carrier:$carrier")
        val request = buildRequest(url, host, appId, appSecret)
        val ret = serverHostClient.request<List<IpInfo>?>(request)
        // Stamped after the call returns, whether or not it yielded addresses, so an empty reply
        // also starts the one-minute wait.
        lastRequestTime = TimeProvider.now()
        if (!ret.isNullOrEmpty()) {
            logger.debug(TAG, "getDnsListImpl. store to ram. host:$host, carrier:$carrier")
            (ramData ?: mutableListOf<IpInfo>().also { 
                ramCache[host + carrier] = it 
            }).apply {
                clear()
                addAll(ret)
            }

            logger.debug(TAG, "getDnsListImpl. store to db. host:$host, carrier:$carrier")
            // The database write runs on the I/O executor with its own copy of the list, so lookup
            // does not wait for it.
            executor.execute { database.insertOrReplaceIpInfo(ret.toMutableList()) }
        }
        return ret?.let { Collections.unmodifiableList(it) }
    }

    /**
     * The parser maps a missing or unsuccessful response, or an unsuccessful parse, to an empty
     * list rather than null.
     */
    private fun buildRequest(url: String, host: String, appId: String, appSecret: String): ServerHostRequest<List<IpInfo>?> {

        val parsedUrl = urlParser?.parse(url)
        val uri = parsedUrl?.let {
            "${it.scheme()}://$host${if (it.scheme() == "http" && it.port() == 80 || it.scheme() == "https" && it.port() == 443) "" else ":${it.port()}"}"
        }.let { StringUtils.encode(it) }

        val request: ServerHostRequest<List<IpInfo>?> = ServerHostRequest<List<IpInfo>?>(RequestTypes.Type.DEFAULT.value(), false, null, null, true).apply {
            // Accepts only non-null, non-empty lists, the same test loadDnsList applies before
            // storing.
            filter = ListNonEmptyPredicate::isNonEmpty
        }.withParser {
            if (it == null || !it.isSuccess()) {
                emptyList<IpInfo>()
            } else {
                parseResponse(host, it.body()).let { if (it.isSuccess()) it.getList() else emptyList() }
            }
        }

        val ts = TimeProvider.now().toString()
        // The signed string holds appId, appSecret, dn and ts in that order; appSecret itself is
        // not added as a parameter, only the sign computed from it.
        val key = "appId=$appId&appSecret=$appSecret&dn=$host&ts=$ts"
        val sign = Signer.sign(key)

        request.addParam("dn", host)
        request.addParam("ts", ts)
        request.addParam("appId", appId)
        request.addParam("sign", sign)
        request.addParam("uri", uri)
        request.addParam("f", "json")

        return request
    }

    /**
     * Any exception is caught and yields ret -1 with the exception message, including a missing
     * ret, version or ttl, or a ttl that is not positive.
     */
    private fun parseResponse(dn: String, body: String?): ExtDnsResult {
        val result = ExtDnsResult()
        if (body.isNullOrEmpty()) {
            result.setMsg("empty body")
            return result
        }
        try {
            val json = JSONObject(body)
            result.setRet(json.getInt(keyRet))
            result.setVersion(json.getInt(keyVersion))
            if (json.has(keyErrmsg)) {
                result.setMsg(json.getString(keyErrmsg))
            }
            if (json.has(keyResult)) {
                val dnsJob = json.getJSONObject(keyResult)
                val ttl = dnsJob.getInt(keyTtl)
                if (ttl <= 0) {
                    throw IllegalArgumentException("Error: ttl <= 0")
                }
                val ipStr = if (dnsJob.has(keyIp)) dnsJob.getString(keyIp) else null
                if (!ipStr.isNullOrEmpty()) {
                    // A trailing comma is ignored, so "a,b," gives a and b; empty entries in the
                    // middle are skipped by the isNotEmpty check below.
                    val parts = ipStr.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (dn.isNotEmpty()) {
                        for (ip in parts) {
                            val ipInfo = IpInfo(
                                host = dn,
                                dnsType = DnsType.TYPE_HTTP_ALLNET.type(),
                                ttl = ttl.toLong(),
                                carrier = carrierInfoProvider.carrier,
                                ip = ip
                            )
                            // Every address gets the reply's ttl and the carrier current at parse
                            // time; entries whose isExpire is true are left out.
                            if (ip.isNotEmpty() && !ipInfo.isExpire) {
                                result.getList().add(ipInfo)
                            }
                        }
                    }
                }
                if (dnsJob.has(keyWhite)) {
                    result.setWhite(dnsJob.getBoolean(keyWhite))
                }
                if (dnsJob.has(keyBlack)) {
                    result.setBlack(dnsJob.getBoolean(keyBlack))
                }
                if (dnsJob.has(keyEcFilter)) {
                    result.setEcFilter(dnsJob.getBoolean(keyEcFilter))
                }
            }
        } catch (tr: Throwable) {
            result.setRet(-1)
            result.setMsg(tr.message)
            logger.warn(TAG, "parse ext dns data $result")
        }
        return result
    }


    /**
     * Only ret 200 counts as success, so the default ret of -1 keeps an empty or unparsable body
     * unsuccessful.
     */
    private data class ExtDnsResult constructor(
        private var ret: Int = -1,
        private var msg: String? = null,
        private var version: Int = 0,
        private val list: MutableList<IpInfo> = mutableListOf(),
        private var white: Boolean = false,
        private var black: Boolean = false,
        private var ecFilter: Boolean = false
    ) {
        fun setRet(value: Int) { ret = value }
        fun setMsg(value: String?) { msg = value }
        fun setWhite(value: Boolean) { white = value }
        fun isSuccess(): Boolean { return ret == 200 }
        fun getList(): MutableList<IpInfo> { return list }
        fun setVersion(value: Int) { version = value }
        fun setBlack(value: Boolean) { black = value }
        fun setEcFilter(value: Boolean) { ecFilter = value }
    }

    companion object {
        private const val TAG = "AllnetDnsSub"

        private const val keyRet = "ret"
        private const val keyErrmsg = "errmsg"
        private const val keyVersion = "version"
        private const val keyResult = "result"
        private const val keyIp = "ip"
        private const val keyTtl = "ttl"
        private const val keyWhite = "white"
        private const val keyBlack = "black"
        private const val keyEcFilter = "ecFilter"
    }
}
