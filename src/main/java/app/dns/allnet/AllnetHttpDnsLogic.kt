/*
 * Resolves hostnames through a per-host HTTP DNS cache behind a single process-wide instance, and
 * forwards request results to command handlers on a background executor. Callers go through the
 * companion: getOrCreate builds the instance once under a class lock, and lookup, reportResult and
 * getStatusCode then delegate to it, giving null, nothing or 0 while no instance exists. A lookup
 * passes the enabled, empty-host, global-switch and literal-IP checks, then borrows or creates an
 * AllnetDnsCache for the host, queries it, and fills each returned IpInfo with InetAddress
 * objects. Entries in the concurrent subCache map are dropped once their cache reports no request
 * in flight.
 */
package app.dns.allnet

import android.content.Context
import common.log.core.Logger
import app.dns.common.model.DnsType
import app.dns.common.util.ipv6ToAddress
import app.dns.common.util.isIpAddress
import app.dns.common.util.isIpv4Address
import app.dns.common.util.isIpv6Address
import app.dns.common.util.toIntOrZero
import httpdns.dao.HttpDnsDao
import httpdns.dao.BuildEnv
import httpdns.dao.DnsContext
import httpdns.dao.EnvVar
import httpdns.dao.ResultRecord
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

class AllnetHttpDnsLogic(
    private val envVariant: EnvVar,
    private val httpDnsDao: HttpDnsDao,
    val deviceResource: DnsContext,
    private val allnetDnsConfig: AllnetDnsConfig,
) {

    /**
     * Holds the application context taken from deviceResource, resolved on first access rather
     * than at construction.
     */
    private val context: Context by lazy {
        deviceResource.context().applicationContext
    }

    private val logger: Logger by lazy { deviceResource.logger() }

    private val executor: ExecutorService by lazy { deviceResource.ioExecutor() }

    /**
     * Maps host to its cache; an entry survives a lookup only while its AllnetDnsCache still
     * reports a request in progress (see buildSubDns).
     */
    private val subCache = ConcurrentHashMap<String, AllnetDnsCache>()

    /**
     * Fixed at construction from envVariant.isAllnetEnabled(); when false, lookup returns null,
     * reportResult does nothing and the status code is 0.
     */
    private val allnetDnsEnabled: Boolean

    companion object {
        private const val TAG = "AllnetHttpDnsLogic"
        /**
         * Single instance used by the companion's delegating functions; assigned only inside
         * getOrCreate while holding the class lock.
         */
        private var instance: AllnetHttpDnsLogic? = null
        private var region: String = ""
        /**
         * Process-wide switch read by getStatus, lookup and buildSubDns.
         */
        private var globalEnabled: Boolean = true
        /**
         * Optional handler used by shouldSkipDns, handleCommand and dispatchResult; each falls
         * back to false or to skipping the call while it is null.
         */
        private var commandHandler: CommandHandler? = null
        private var env: BuildEnv = BuildEnv.RELEASE

        fun setRegion(region: String) {
            this.region = region
        }

        /** The env the DNS manager runs in. */
        fun setEnv(env: BuildEnv) {
            this.env = env
        }

        fun dnsType(): Int = DnsType.TYPE_HTTP_ALLNET.value()

        /** Asks the command handler, when one is set, whether a lookup skips HTTP DNS. */
        fun shouldSkipDns(appId: String, host: String, port: Int?, tag: String): Boolean =
            commandHandler?.shouldSkipDns(appId, host, port, tag) ?: false

        /**
         * Returns 1 only when an instance exists, its environment enables Allnet and the global
         * switch is on; a missing instance yields null, which toIntOrZero turns into 0.
         */
        fun getStatusCode(): Int {
            return instance?.getStatus().toIntOrZero()
        }

        /**
         * Double-checked creation: the outer null check skips the lock once built, and the inner
         * check stops two racing threads from each building an instance. Later calls return the
         * first instance whatever region, appId or secret they pass; a null context returns null.
         */
        fun getOrCreate(
            context: Context?,
            region: String,
            appId: String,
            appSecret: String,
            executor: ExecutorService,
            deviceResource: DnsContext,
        ): AllnetHttpDnsLogic? {
            context ?: return null
            if (instance == null) {
                synchronized(AllnetHttpDnsLogic::class.java) {
                    if (instance == null) {
                        setRegion(region)
                        // The region is upper-cased with the default locale, so "eu" becomes "EU".
                        val envConfig =
                            EnvVar(envVariant = BuildEnv.RELEASE, region.uppercase(Locale.getDefault()))
                        val dao = HttpDnsDao.getInstance(context)
                        context.getSharedPreferences("allnetHttpDnsInstance", Context.MODE_PRIVATE)
                        // The constructor throws IllegalArgumentException on an empty appId or
                        // appSecret; it propagates out of getOrCreate and instance stays null.
                        instance = AllnetHttpDnsLogic(
                            envConfig,
                            dao,
                            deviceResource,
                            AllnetDnsConfig(
                                enabled = true,
                                region = region,
                                appId = appId,
                                appSecret = appSecret
                            )
                        )
                    }
                }
            }
            return instance
        }

        fun lookup(host: String, url: String, onlyCache: Boolean): List<IpInfo>? {
            return instance?.lookup(host, url, onlyCache)
        }

        fun reportResult(
            handler: CommandHandler?,
            url: String,
            ip: String,
            result: ResultRecord
        ) {
            instance?.reportResult(handler, url, ip, result)
        }

        fun handleCommand(
            context: Context?,
            url: String?,
            respCode: Int?,
            resp: String?,
        ): Boolean {
            return commandHandler?.handle(context, url, respCode, resp) ?: false
        }
    }

    /**
     * Validation runs first, so no instance ever exists with an empty appId or appSecret.
     */
    init {
        if (allnetDnsConfig.appId.isEmpty()) {
            throw IllegalArgumentException("appId cannot be null")
        }
        if (allnetDnsConfig.appSecret.isEmpty()) {
            throw IllegalArgumentException("appSecret cannot be null")
        }
        logger.debug(
            TAG,
            "init. appId:${allnetDnsConfig.appId}"
        )
        allnetDnsEnabled = envVariant.isAllnetEnabled()
    }

    private fun getStatus(): Int {
        return if (!allnetDnsEnabled) {
            0
        } else if (globalEnabled) {
            1
        } else {
            0
        }
    }

    /**
     * Returns null for each skipped case: disabled, empty host, global switch off, or a host that
     * is already a literal IP.
     */
    private fun lookup(host: String, url: String, onlyCache: Boolean): List<IpInfo>? {
        if (!allnetDnsEnabled) {
            return null
        }
        if (host.isEmpty()) {
            logger.verbose(TAG, "ignore empty host. url:$url")
            return null
        }

        if (!globalEnabled) {
            logger.debug(TAG, "allnet global disabled. ignore host:$host")
            return null
        }
        if (host.isIpAddress()) {
            logger.verbose(TAG, "ignore ip. host($host)")
            return null
        }

        val result = buildSubDns(host, url, onlyCache)
        //convert ip to InetAddress.
        result?.forEach {
            convertToInetAddress(it)
        }
        // A null result counts as size 0, so only non-empty results are logged at info level.
        if (0 < result?.size.toIntOrZero()) {
            logger.info(TAG, "lookup ext dns $result")
        }
        return result
    }

    private fun reportResult(
        handler: CommandHandler?,
        url: String,
        ip: String,
        result: ResultRecord
    ) {
        if (!allnetDnsEnabled) {
            return
        }
        // Results without a URL are dropped before anything is queued.
        if (url.isEmpty()) {
            return
        }
        dispatchResult(handler, url, ip, result)
    }

    private fun dispatchResult(
        handler: CommandHandler?,
        url: String,
        ip: String,
        result: ResultRecord
    ) {
        // Both reports run on the IO executor, so reportResult returns without waiting; the
        // caller's handler is called first, then the shared command handler, each skipped when
        // null.
        executor.execute {
            handler?.report(
                context,
                url,
                ip,
                result.status,
                result.message,
                result.code.toIntOrZero()
            )

            //command
            commandHandler?.report(
                context,
                url,
                ip,
                result.status,
                result.message,
                result.code.toIntOrZero()
            )
        }
    }

    private fun buildSubDns(
        host: String,
        url: String,
        onlyCache: Boolean,
    ): List<IpInfo>? {
        if (!globalEnabled) {
            return null
        }
        val allnetDnsCache: AllnetDnsCache
        val existing = subCache[host]
        if (existing != null) {
            allnetDnsCache = existing
            logger.debug(TAG, "get exist sub($host)")
        } else {
            allnetDnsCache = AllnetDnsCache(host, envVariant, deviceResource, httpDnsDao)
            subCache[host] = allnetDnsCache
            logger.debug(TAG, "create sub($host)")
        }
        // The configured appId and appSecret go with every lookup; onlyCache is forwarded
        // unchanged.
        val ips =
            allnetDnsCache.lookup(url, onlyCache, allnetDnsConfig.appId, allnetDnsConfig.appSecret)
        //release sub object when there is no request.
        if (!allnetDnsCache.isRequesting()) {
            allnetDnsCache.clearCache()
            subCache.remove(host)
            logger.debug(TAG, "sub ($host) cache release")
        } else {
            logger.debug(TAG, "sub($host) still in the cache")
        }
        return ips
    }

    /**
     * convert ip to InetAddress.
     */
    private fun convertToInetAddress(ipInfo: IpInfo) {
        // IPv6 text becomes raw bytes tagged with ipInfo.host as hostname; IPv4 goes through
        // getByName, which parses a literal address without a DNS query. Each success yields a
        // one-element list.
        try {
            var addressList: CopyOnWriteArrayList<InetAddress>? = null
            if (ipInfo.ip.isIpv6Address()) {
                val inetAddress = InetAddress.getByAddress(
                    ipInfo.host,
                    ipInfo.ip.ipv6ToAddress()
                )
                ipInfo.inetAddress = inetAddress
                addressList = CopyOnWriteArrayList(listOf(inetAddress))
            } else if (ipInfo.ip.isIpv4Address()) {
                val inetAddress = InetAddress.getByName(ipInfo.ip)
                ipInfo.inetAddress = inetAddress
                addressList = CopyOnWriteArrayList(listOf(inetAddress))
            } else {
                return
            }
            ipInfo.inetAddressList = addressList
        } catch (e: UnknownHostException) {
            logger.warn(TAG, "create inetAddress fail ${ipInfo.ip}")
        }
    }
}
