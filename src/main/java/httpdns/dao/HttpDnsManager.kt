/*
 * Connects HTTP DNS to the HeyCenter. The init block builds the server-host manager and the
 * white-list manager, plus the combine logic, domain-unit manager and dns-list manager when HTTP
 * DNS or all-net DNS is enabled. It then registers the lookup interceptors, this object as the
 * DnsEventSink, a request-header handler and a response-header interceptor. During lookups,
 * DnsCombineInterceptor asks the combine logic (for white-listed hosts) or the all-net logic for
 * ips, and hands off to the next chain step when none come back. Connection and request outcomes
 * return through the sink callbacks, which mark ips, persist them through dnsDao and trigger
 * refreshes. When both modes are off, combineLogic stays null and every method that needs it
 * returns false, null or 0.
 */
package httpdns.dao

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsListManager
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.DnsServerClient
import com.heytap.httpdns.serverHost.ServerHostConfig
import com.heytap.httpdns.serverHost.ServerHostManager
import com.heytap.httpdns.whilteList.WhiteListInterceptor
import com.heytap.httpdns.whilteList.WhiteListManager
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import common.log.core.Logger
import common.net.base.api.ReportSwitch
import httpdns.core.TaskPool
import httpdns.core.api.DeviceComponent
import httpdns.core.api.DnsEventSink
import httpdns.core.api.IpVerifyService
import httpdns.core.api.RequestHeaderHandler
import httpdns.core.api.ResponseHeaderInterceptor
import httpdns.core.interceptor.LookupChain
import httpdns.core.interceptor.LookupInterceptor
import httpdns.core.model.DnsRequest
import httpdns.core.model.DnsResponse
import app.dns.common.model.DnsType
import net.httpdns.core.util.TimeProvider
import netlib.core.common.util.toNonNullString
import app.dns.allnet.AllnetDnsConfig
import app.dns.allnet.CommandHandler
import app.dns.allnet.AllnetHttpDnsLogic
import app.httpdns.command.GslbCommandHandler
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import okhttp3.httpdns.IpInfo

class HttpDnsManager(
    private val heyCenter: HeyCenter,
    internal val envVar: EnvVar,
    internal val httpDnsConfig: HttpDnsConfig,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: HttpDnsDao,
    private val spConfig: SharedPreferences,
    internal val statHelper: HttpStatHelper?,
    private val executor: ExecutorService?,
) : DnsEventSink {

    /**
     * Property initializers run before the init block at the bottom, so dnsContext is ready when
     * the managers are built there. The executor falls back to the HeyCenter IO pool when none is
     * passed. The `!!` throws if no DeviceComponent is registered.
     */
    val dnsContext: DnsContext =
        DnsContext(
            heyCenter.context,
            heyCenter.logger,
            spConfig,
            heyCenter.getComponent(DeviceComponent::class.java)!!,
            executor ?: HeyCenter.getIOExcPool(),
        )

    /**
     * Lazy, because the handler receives `this`: it is first built when headers are built or
     * handled, after construction has finished.
     */
    val routeHeaderProvider: GslbCommandHandler by lazy { GslbCommandHandler(this) }

    /**
     * Has no initializer; it is assigned once in the init block.
     */
    val whiteListManager: WhiteListManager
    private var serverHostManager: ServerHostManager? = null
    /**
     * Assigned only in the init block, and left null when neither HTTP DNS nor all-net DNS is
     * enabled.
     */
    var combineLogic: DnsCombineLogic? = null
        private set
    private var domainUnitManager: DomainUnitManager? = null
    private var dnsListManager: DnsListManager? = null

    /**
     * Returns an empty map when the URL has no host. Otherwise Route-Data is always added, and
     * TAP-SET is added only for hosts that are not forced to local DNS.
     */
    fun buildRequestHeaders(url: String): Map<String, String> {
        val host = Uri.parse(url).host
        if (host.isNullOrEmpty()) {
            return emptyMap()
        }
        val headers = mutableMapOf<String, String>()
        if (!isForceLocalDns(host)) {
            // Written empty first so the header is present even when the host has no unit set or
            // only the default one. It is replaced only by a non-default set.
            headers["TAP-SET"] = ""
            getDnUnitSet(host)?.let { set ->
                if (set != DomainUnitManager.defaultUnitSet()) {
                    headers["TAP-SET"] = set
                }
            }
        }
        // Entries from the route handler overwrite same-named keys set above, and Route-Data is
        // written last, so it always takes that key.
        headers.putAll(routeHeaderProvider.buildHeaders(host))
        headers["Route-Data"] = buildRouteData()
        return headers
    }

    private fun isForceLocalDns(host: String): Boolean {
        // A per-host SharedPreferences flag keyed by the host name. Hosts without the key count as
        // not forced.
        return dnsContext.spConfig().getBoolean("gslb_force_local_dns_$host", false)
    }

    private fun buildRouteData(): String {
        val data = StringBuilder()
            .append("1")
            .append("\u0001").append(dnsContext.deviceInfo().model())
            .append("\u0001").append(httpDnsConfig.region())
            .append("\u0001").append(dnsContext.deviceInfo().osVersion())
            .append("\u0001").append(dnsContext.deviceInfo().romVersion())
            .append("\u0001").append(httpDnsConfig.appVersion())
            .append("\u0001").append(httpDnsConfig.appId())
        // The UTF-8 bytes are Base64-encoded with NO_WRAP, so the header value contains no line
        // breaks.
        return String(Base64.encode(data.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP), Charsets.UTF_8)
    }

    override fun onHostExpired(host: String) {
        whiteListManager.onHostExpired(host)
    }

    override fun onConnectResult(
        host: String,
        port: Int?,
        connIp: String,
        isSuccess: Boolean,
        errorMsg: String,
    ) {
        // Connect outcomes for hosts outside the white list are ignored entirely.
        if (!isInWhiteList(host)) {
            return
        }
        // When nothing is cached, a fresh AddressInfo is built for the device carrier, so the
        // filtering below works only on what that object holds.
        val addressInfo = combineLogic?.getCachedAddressInfo(host)
            ?: AddressInfo(
                host,
                DnsType.TYPE_HTTP.value(),
                dnsContext.deviceInfo().carrier().toNonNullString(),
            )
        val settingCarrier = dnsContext.deviceInfo().carrier()
        val dnSetFromServer = combineLogic?.getDomainUnitSet(host).toNonNullString()
        val responseData = mutableListOf<IpInfo>()
        // Keeps only the entries whose carrier starts with the device carrier and whose resolved
        // addresses include the ip that was actually connected to.
        responseData += addressInfo.ipList.filter { response ->
            val list = response.inetAddressList?.map { it.hostAddress }
            response.carrier.startsWith(settingCarrier)
                    && (list?.contains(connIp) == true)
        }
        val finalIps = responseData.filter {
            // A null port keeps every match. With port 443, an entry on port 80 for the same ip is
            // dropped.
            port == null || port == it.port
        }
        val changedIps = mutableListOf<IpInfo>()
        finalIps.forEach {
            when {
                isSuccess -> {
                    addressInfo.latelyIp = it
                    // On success, an ip is persisted only when markSuccess reports a change. A
                    // failure is always marked and persisted.
                    if (it.markSuccess()) {
                        changedIps.add(it)
                        dnsContext.logger().debug("HttpDnsCore", "mark ip success:$it")
                    }
                }

                else -> {
                    it.markFailed(
                        1, TimeProvider.now(), errorMsg,
                    )
                    dnsContext.logger().info("HttpDnsCore", "mark IP failed:$it")
                    changedIps.add(it)
                }
            }
        }
        // Writes back only the entries whose state changed in this call.
        dnsDao.updateIpInfo(changedIps)
        // Runs after the marks above, so isAddressAvailable reflects the failure marks from this
        // call. A prefetch happens only when the connect failed and no ip is left available.
        dnsContext.ioExecutor().execute {
            if (addressInfo.isAddressAvailable.not() && isSuccess.not()) {
                dnsContext.logger().info(
                    "HttpDnsCore",
                    "refresh dns dnSet $dnSetFromServer for has not available ip info",
                )
                // Example: if requireDnUnitSet() is true and no unit set is known for the host (an
                // empty string), no prefetch is issued.
                if (!httpDnsConfig.requireDnUnitSet() || dnSetFromServer.isNotEmpty()) {
                    combineLogic?.prefetch(addressInfo, false, false, false)
                }
            }
        }
    }

    /**
     * With both modes disabled, every host gets the local type. Otherwise white-listed hosts get
     * the HTTP type while HTTP DNS is on.
     */
    override fun getDnsType(host: String): Int {
        if (!httpDnsConfig.isHttpDnsEnabled() && !allnetDnsConfig.enabled) {
            return DnsType.TYPE_LOCAL.value()
        }
        val service = HeyCenter.getService(IpVerifyService::class.java)
        // 1: http dns for white-listed hosts, otherwise the all-net type for non-ip hosts
        return if (httpDnsConfig.isHttpDnsEnabled() && isInWhiteList(host)) {
            DnsType.TYPE_HTTP.value()
        } else if ((service == null || !service.verifyAsIpAddress(host)) && allnetDnsConfig.enabled) {
            AllnetHttpDnsLogic.dnsType()
        } else {
            DnsType.TYPE_LOCAL.value()
        }
    }

    fun getServerHostManager(): ServerHostManager? {
        return serverHostManager
    }

    override fun onRequestFinished(
        url: String,
        ip: String,
        dnsType: Int,
        isConnected: Boolean,
        isSuccess: Boolean,
        error: String,
    ) {
        // Only all-net lookups are reported. For those, a ResultRecord is built even when all-net
        // DNS is disabled, but it is sent only while it is enabled.
        if (dnsType == DnsType.TYPE_HTTP_ALLNET.value()) {
            val requestResult = ResultRecord()
            requestResult.status = isSuccess
            requestResult.connected = isConnected
            requestResult.message = error
            if (allnetDnsConfig.enabled) {
                AllnetHttpDnsLogic.reportResult(allnetDnsConfig.dnsHandler, url, ip, requestResult)
            }
        }
    }

    override fun markRetryHost(host: String) {
        // Uses the forced path, so the refresh runs synchronously on the caller's thread.
        if (isInWhiteList(host)) refreshDomain(host, true)
    }

    /** Once for each IP a white-listed host has. */
    override fun maxRetryTimes(host: String): Int =
        if (isInWhiteList(host)) combineLogic?.getCachedAddressInfo(host)?.ipList?.distinctBy { it.ip }?.size ?: 0 else 0

    override fun isInWhiteList(host: String): Boolean {
        return whiteListManager.isInWhiteList(host)
    }

    override fun getDnUnitSet(host: String): String? {
        return combineLogic?.getDomainUnitSet(host)
    }

    override fun refreshDomain(host: String, forceRefresh: Boolean): Boolean {
        // Both branches call refreshHost with the same arguments. They differ only in the thread
        // it runs on and in what is returned.
        val dnsCombineLogic = combineLogic ?: return false
        return if (!forceRefresh) {
            dnsContext.ioExecutor().execute(
                RefreshTask(
                    dnsCombineLogic,
                    this,
                    forceRefresh,
                    host,
                ),
            )
            // The asynchronous path returns false straight away, before the refresh has run, so
            // false here does not mean the refresh failed.
            false
        } else {
            dnsCombineLogic.refreshHost(host, false, true, true)
        }
    }

    /**
     * Runs the same refreshHost call as the forced branch of refreshDomain, on the IO executor.
     */
    private class RefreshTask(
        private val dnsCombineLogic: DnsCombineLogic,
        private val manager: HttpDnsManager,
        private val forceRefresh: Boolean,
        private val host: String,
    ) : Runnable {
        override fun run() {
            dnsCombineLogic.refreshHost(
                host,
                false,
                true,
                true,
            )
        }

    }

    override fun forceRefreshDomain(host: String, forceRefresh: Boolean): Boolean {
        val dnsCombineLogic = combineLogic ?: return false
        // Unlike refreshDomain, this passes the caller's flag as the third argument and false as
        // the fourth, and it always runs synchronously.
        return dnsCombineLogic.refreshHost(
            host,
            false,
            forceRefresh,
            false,
        )
    }

    override fun updateDnUnit(
        host: String,
        dnUnitSet: String,
        ttl: Long,
        type: String,
        synUpdate: Boolean,
    ): Boolean {
        // The host is refreshed only when saving the unit set returned true. A null combineLogic
        // or a rejected save returns false.
        if (combineLogic?.saveDomainUnitSet(
                host,
                dnUnitSet, ttl,
                type,
                synUpdate,
            ) == true
        ) {
            return combineLogic?.refreshHost(
                host,
                false,
                true,
                false,
            )
                ?: false
        }
        return false
    }

    override fun isDnsUnitEnabled(
        useExpire: Boolean,
        isSync: Boolean,
    ): Boolean {
        // Refreshes the white list when useExpire is true or the manager reports that a refresh is
        // due. Otherwise it does nothing and yields false.
        val whiteListRefresh: () -> Boolean = {
            if (useExpire || whiteListManager.needRefresh()) whiteListManager.refreshWhiteList() else false
        }
        if (isSync) {
            return whiteListRefresh.invoke()
        }
        // The asynchronous path always returns false. The refresh result is available only in the
        // synchronous path.
        dnsContext.ioExecutor().execute(
            InvokeTask(whiteListRefresh),
        )
        return false
    }

    /**
     * Wraps the Boolean lambda as a Runnable and discards its result.
     */
    private class InvokeTask(
        private val action: () -> Boolean,
    ) : Runnable {
        override fun run() {
            action.invoke()
        }

    }

    companion object {
        @Volatile
        internal var cachedPool: TaskPool<String>? = null

        fun obtainPool(executor: ExecutorService): TaskPool<String>? {
            if (cachedPool == null) {
                synchronized(HttpDnsManager::class.java) {
                    if (cachedPool == null) {
                        cachedPool = TaskPool.create(executor)
                    }
                }
            }
            return cachedPool
        }
    }

    init {
        val httpStatHelper = heyCenter.getComponent(HttpStatHelper::class.java)
        // Built before the server client because ServerHostConfig reads getServerHostManager(),
        // which would otherwise return null.
        serverHostManager = ServerHostManager(
            envVar,
            httpDnsConfig,
            dnsContext,
            dnsDao,
            httpStatHelper,
        )
        // The server client is built on first use, for the white list; the combine logic sends
        // through the server-host manager, whose hosts the client tries too.
        val serverClient = lazy {
            DnsServerClient(
                envVar,
                dnsContext.logger(),
                statHelper,
                ServerHostConfig.create(envVar, getServerHostManager()),
                dnsContext,
            )
        }
        // Reading serverClient.value here forces the client to be built during construction.
        whiteListManager =
            WhiteListManager(
                envVar,
                httpDnsConfig,
                dnsContext,
                dnsDao,
                serverClient.value,
                httpStatHelper)
        // initWhiteList runs on the IO executor, so the constructor returns before the inner white
        // list is loaded.
        dnsContext.ioExecutor().execute {
            whiteListManager.initWhiteList(httpDnsConfig.innerWhiteList())
        }
        // This interceptor is added before DnsCombineInterceptor, which is registered only in the
        // enabled branch below.
        heyCenter.addLookupInterceptors(
            WhiteListInterceptor(
                whiteListManager,
                heyCenter.logger,
            ),
        )

        if (httpDnsConfig.isHttpDnsEnabled() || allnetDnsConfig.enabled) {
            combineLogic =
                DnsCombineLogic(
                    envVar,
                    httpDnsConfig,
                    dnsContext,
                    dnsDao,
                    serverHostManager,
                    httpStatHelper,
                )
            // The environment is set on the all-net logic before its interceptor is registered.
            AllnetHttpDnsLogic.setEnv(envVar.env())
            heyCenter.addLookupInterceptors(
                DnsCombineInterceptor(
                    combineLogic!!,
                    heyCenter.logger,
                    httpDnsConfig.isHttpDnsEnabled(),
                    allnetDnsConfig.enabled,
                    allnetDnsConfig.dnsHandler,
                ),
            )
            domainUnitManager = DomainUnitManager(
                httpDnsConfig,
                dnsContext,
                dnsDao,
                httpStatHelper,
            )
            dnsListManager = DnsListManager(
                httpDnsConfig,
                dnsContext,
                dnsDao,
            )
        }
        // The all-net engine gets the same executor fallback as dnsContext, and it is created only
        // when all-net DNS is enabled, even when HTTP DNS is on.
        if (allnetDnsConfig.enabled) {
            AllnetHttpDnsLogic.getOrCreate(
                dnsContext.context(),
                allnetDnsConfig.region,
                allnetDnsConfig.appId,
                allnetDnsConfig.appSecret,
                executor ?: HeyCenter.getIOExcPool(),
                dnsContext,
            )
        }
        heyCenter.regComponent(DnsEventSink::class.java, this)
        // The report switch follows only the HTTP DNS flag, not the all-net flag.
        heyCenter.regComponent(ReportSwitch::class.java, ReportSwitch(httpDnsConfig.isHttpDnsEnabled()))
        heyCenter.addRequestHeaderHandle(
            object : RequestHeaderHandler {
                override fun handleRequestHeader(url: String): Map<String, String> {
                    return buildRequestHeaders(url)
                }
            },
        )
        heyCenter.addResponseHeaderInterceptors(
            object : ResponseHeaderInterceptor {
                override fun handleResponseHeader(url: String, headerGet: (String) -> String?) {
                    handleGslbHeaders(url, headerGet)
                }
            },
        )
    }

    fun handleGslbHeaders(url: String, headerGet: (String) -> String?) {
        // Each header is handled independently, and only when the response carries it. A missing
        // header leaves existing state unchanged.
        headerGet("TAP-GSLB")?.let { header ->
            routeHeaderProvider.handleHeader(url, header)
        }
        headerGet("TAP-GSLB-KEY")?.let { key ->
            dnsContext.setGslbKey(key)
        }
    }

    fun reloadWhiteList() {
        whiteListManager.reloadWhiteList()
    }

    /**
     * For each lookup, it either hands off to the next step (forced local or skipped), or resolves
     * through the combine logic or the all-net logic, and hands off to the next step when those
     * yield no ips.
     */
    class DnsCombineInterceptor(
        private val dnsCombineLogic: DnsCombineLogic,
        private val logger: Logger?,
        private val httpDnsEnabled: Boolean,
        private val allNetHttpDnsEnabled: Boolean,
        private val allnetHandler: CommandHandler?,
    ) : LookupInterceptor {
        @Throws(UnknownHostException::class)
        override fun intercept(chain: LookupChain.Chain): DnsResponse {
            val request = chain.request()
            // The force-local extra is checked first. Because `||` short-circuits, shouldSkipDns
            // is not called for requests that are forced local.
            if (request.getBoolean(DnsExtraKeys.forceLocalKey(), false) ||
                shouldSkipDns(request, allnetHandler, dnsCombineLogic)
            ) {
                logger?.info("DnsCombineInterceptor", "domain force local dns")
                return chain.proceed(request)
            } else {
                var usedIps: List<IpInfo> = emptyList()
                // The white-list flag is read from the request extras, not computed here. A
                // request without the flag counts as not white-listed.
                val inWhite = request.getBoolean(DnsExtraKeys.whiteListKey(), false)
                if (httpDnsEnabled && inWhite) {
                    logger?.info("DnsCombineInterceptor", "enter domain unit and ipList")
                    dnsCombineLogic.lookup(
                        request.address(),
                    ).run {
                        // A unit set returned by the lookup is stored on the request extras for
                        // later steps. A null set leaves the extras untouched.
                        first?.let {
                            request.putExtra(DnsExtraKeys.dnUnitSetKey(), it)
                        }
                        usedIps = second ?: emptyList()
                    }
                } else if (allNetHttpDnsEnabled) {
                    logger?.info(
                        "DnsCombineInterceptor",
                        "dns unit ignore,for not in white list enter all net dns",
                    )
                    val addressInfo =
                        AllnetHttpDnsLogic.lookup(
                            request.address().host(),
                            request.tag(),
                            request.forceUpdate(),
                        )
                    usedIps = addressInfo ?: emptyList()
                } else {
                    logger?.info(
                        "DnsCombineInterceptor",
                        "dns unit ignore,for not in white list and allNetHttpDnsEnable=$allNetHttpDnsEnabled inWhite=$inWhite",
                    )
                }
                // Reached in all three branches. The third branch never sets ips, so it always
                // hands off to the next step here.
                if (usedIps.isEmpty()) {
                    return chain.proceed(request)
                }
                // Builds the response from the current chain request, with a copy of the ips that
                // were found.
                return DnsResponse.Builder(chain.request()).ipList(usedIps.toMutableList()).code(100)
                    .build()
            }
        }

        fun shouldSkipDns(
            source: DnsRequest,
            allnetHandler: CommandHandler?,
            dnsCombineLogic: DnsCombineLogic,
        ): Boolean {
            // A passed handler takes precedence. The static AllnetHttpDnsLogic check is used only
            // when the handler is null.
            if (allnetHandler != null) {
                return allnetHandler.shouldSkipDns(
                    dnsCombineLogic.dnsConfig.appId(),
                    source.address().host(),
                    source.address().port(),
                    source.tag(),
                )
            }
            return AllnetHttpDnsLogic.shouldSkipDns(
                dnsCombineLogic.dnsConfig.appId(),
                source.address().host(),
                source.address().port(),
                source.tag(),
            )
        }

        companion object {
            const val TAG = "DnsCombineInterceptor"
        }
    }


}
