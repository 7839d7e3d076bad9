/*
 * Resolves host names to IP lists for an HTTP-based DNS client by combining a local cache with a
 * server query that returns a domain unit set and IP records. lookup reads the cached unit set and
 * IP entries through lookupCachedIps; when entries are missing or expired, it calls refreshHost,
 * which goes through prefetch and refreshAddress to fetchFromServer. The server reply passes
 * through updateDomainUnit and mergeIpList. These write the managers' in-memory caches and the
 * database, then notify DnsListenerHub. requestingSet is shared across threads so that at most one
 * refresh per cache key runs at once, and non-sync refreshes run on the context's io executor.
 */
package httpdns.dao

import app.dns.common.model.DnsType
import net.httpdns.core.env.Globals
import net.httpdns.core.util.IpUtils
import net.httpdns.core.util.ListUtils
import net.httpdns.core.util.Picker
import net.httpdns.core.util.StringUtils
import net.httpdns.core.util.TimeProvider
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.dnsList.DnsListManager
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.ServerApi
import com.heytap.httpdns.serverHost.ServerHostManager
import com.heytap.httpdns.serverHost.ServerRequest
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArrayList

class DnsCombineLogic constructor(
  private val dnsEnv: EnvVar,
  val dnsConfig: HttpDnsConfig,
  val deviceResource: DnsContext,
  val databaseHelper: HttpDnsDao,
  private val serverHost: ServerHostManager?,
  private val statHelper: HttpStatHelper?
) {

  /**
   * Owns the host-to-unit-set cache that getDomainUnitSet, updateDomainUnit and the request's
   * "set" parameter all read or write.
   */
  private val domainUnitManager: DomainUnitManager = DomainUnitManager(dnsConfig, deviceResource, databaseHelper, statHelper)
  /**
   * Supplies the IP cache keys and the memory cache of AddressInfo lists shared by lookupCachedIps
   * and mergeIpList.
   */
  private val dnsListManager: DnsListManager = DnsListManager(dnsConfig, deviceResource, databaseHelper)

  private val logger by lazy {
    deviceResource.logger()
  }

  /**
   * Cache keys (host plus carrier) whose refresh is in progress; a concurrent set is used because
   * refreshes can run on the io executor and on caller threads at the same time.
   */
  private val requestingSet = ConcurrentSkipListSet<String>()

  fun getDomainUnitSet(host: String): String? {
    return domainUnitManager.unitSetOf(host)
  }

  fun saveDomainUnitSet(host: String, dnUnitSet: String, time: Long, type: String, sync: Boolean): Boolean {
    return domainUnitManager.saveUnitSet(host, dnUnitSet, time, type, sync)
  }

  /**
   * 请求并更新域名IP缓存方法
   *
   * @param addressInfo 查询域名的地址信息
   * @param async 是否异步查询
   * @param retry 是否重试
   * @return 更新后的域名IP信息
   */
  fun refreshAddress(
    addressInfo: AddressInfo,
    async: Boolean,
    retry: Boolean
  ): Pair<String?, List<IpInfo>>? {
    val key = dnsListManager.ipCacheKey(addressInfo.host, addressInfo.carrier)
    var result: Pair<String?, List<IpInfo>>? = null
    // add returns false when another thread is already refreshing this key, so a duplicate call
    // returns null at once instead of waiting for or repeating the request.
    if (requestingSet.add(key)) {
      try {
        val pullReqResult = fetchFromServer(addressInfo, async, retry)
        if (pullReqResult != null) {
          val domainUnitSet = updateDomainUnit(addressInfo, pullReqResult.first)
          val ipList = mergeIpList(key, addressInfo, pullReqResult.second)
          result = Pair(domainUnitSet, ipList)
        }
      } finally {
        // The key is released, even when the fetch throws, so that later refreshes of this host
        // can run.
        requestingSet.remove(key)
      }
    }
    return result
  }

  /**
   * Returns the unit set (empty string when the server gave none) and the usable IPs; it may block
   * on a synchronous server refresh when nothing usable is cached.
   */
  fun lookup(dnsIndex: DnsIndex): Pair<String, List<IpInfo>> {
    var unit = getDomainUnitSet(dnsIndex.host())
    if (unit != null) {
      logger.info(
        TAG,
        "dns unit cache hit $this for ${dnsIndex.host()}, start lookup from cache"
      )
      val res = lookupCachedIps(dnsIndex, unit)
      var ipList = res.second

      // Code 1 (nothing matched) forces a blocking refresh with retry and then reads the cache
      // again. Code 2 (only expired matches) returns the expired IPs now and refreshes in the
      // background. Code 0 needs no refresh.
      when (res.first) {
        1 -> {
          logger.debug(TAG, "ip list refresh now")
          refreshHost(dnsIndex.host(), false, true, true)
          ipList = lookupCachedIps(dnsIndex, unit).second
        }
        2 -> {
          logger.debug(TAG, "ip list async refresh")
          // The deferred database write from lookupCachedIps is passed as actionBefore, so it runs
          // on the io executor just before the background refresh.
          refreshHost(dnsIndex.host(), true, false, false, res.third)
        }
        else -> {}
      }
      return Pair(unit, ipList)
    } else {
      // With no cached unit set, the call blocks on a server fetch, and the unit set is read again
      // afterwards because updateDomainUnit may have stored one.
      refreshHost(dnsIndex.host(), false, true, true)
      logger.info(
        TAG,
        "pull dns unit and ip list sync"
      )
      unit = getDomainUnitSet(dnsIndex.host()) ?: ""
      return Pair(unit, this.lookupCachedIps(dnsIndex, unit).second)
    }
  }

  // result code: 0 cache hit, 1 cache not hit, 2 all matched ips expired
  private fun lookupCachedIps(
    dnsIndex: DnsIndex,
    dnUnitSet: String
  ): Triple<Int, List<IpInfo>, () -> Unit> {
    // Stays a no-op unless the all-expired branch below replaces it with a database write.
    var deferredWrite: () -> Unit = {}
    var res: Int = 0
    val okResult = ArrayList<IpInfo>()
    val carrier = deviceResource.deviceInfo().carrier()
    val addressInfo = getCachedAddressInfo(dnsIndex.host()) ?: AddressInfo(
      host = dnsIndex.host(),
      dnsType = DnsType.TYPE_HTTP.value,
      carrier = StringUtils.normalize(carrier)
    )

    // The most recently used IP is tried first, at the requested port (80 when none is given). If
    // it matches and is not expired, it alone is returned with code 0.
    val latelyIp = addressInfo.latelyIp
    if (latelyIp != null && matchesIpInfo(latelyIp, dnsIndex.port() ?: 80, dnUnitSet, carrier)) {
      okResult.add(latelyIp)
      if (!latelyIp.isExpire) {
        if (okResult.size > 0) {
          logger.debug(TAG, "late Ip cache hit :$okResult")
          return Triple(res, okResult, deferredWrite)
        }
      }
    }
    // Drops the latelyIp that was added above when it turned out to be expired.
    okResult.clear()
    val portCopies = mutableListOf<IpInfo>()
    for (ipInfo in addressInfo.ipList) {
      if (matchesIpInfo(ipInfo, 0, dnUnitSet, carrier)) {
        val portCopy = IpInfo(
          host = ipInfo.host,
          dnsType = ipInfo.dnsType,
          ttl = ipInfo.ttl,
          carrier = ipInfo.carrier,
          ip = ipInfo.ip,
          port = dnsIndex.port() ?: 80,
          weight = ipInfo.weight,
          dnUnitSet =  ipInfo.dnUnitSet,
          failCount = ipInfo.failCount,
          failTime = ipInfo.failTime,
          failMsg = ipInfo.failMsg,
          expire = ipInfo.expire,
          inetAddress = ipInfo.inetAddress,
          inetAddressList = ipInfo.inetAddressList
        )
        portCopies.add(portCopy)
        for (addrIp in addressInfo.ipList) {
          if (matchesIp(addrIp, ipInfo.ip, dnsIndex.port() ?: 80, dnUnitSet, carrier)) {
            portCopies.remove(portCopy)
          }
        }
      }
    }
    // New port copies are persisted to the database and memory cache so later lookups on this port
    // find them directly.
    if (portCopies.size != 0) {
      // new added ips
      addressInfo.ipList.addAll(portCopies)
      databaseHelper.updateAddressInfo(addressInfo)
      val key = dnsListManager.ipCacheKey(addressInfo.host, addressInfo.carrier)
      dnsListManager.ipCacheStore().memCache().put(key, listOf(addressInfo))
    }
    val matchList =
      addressInfo.ipList.filter {
        matchesIpInfo(it, dnsIndex.port() ?: 80, dnUnitSet, carrier)
      }.toList()
    val unexpiredIps = matchList.filter { !it.isExpire }.toList()
    var pickedIp: IpInfo? = null

    // Prefers a random unexpired match. Picker may return null, in which case the last entry is
    // used. Expired matches are picked only when no unexpired one exists.
    if (unexpiredIps.isNotEmpty()) {
      pickedIp =
          Picker.random.pick(unexpiredIps) ?: unexpiredIps.last()
    } else {
      if (matchList.isNotEmpty()) {
        pickedIp = Picker.random.pick(matchList) ?: matchList.last()
      }
    }

    // The picked IP goes first, followed by every other match, expired ones included, so callers
    // get a preferred address plus fallbacks.
    pickedIp?.also {
      okResult.add(it)
      for (item in matchList) {
        if (!(it == item)) {
          okResult.add(item)
        }
      }
    }
    // No unexpired match is left, so the expired matches are still returned, but with code 2.
    // Every expired entry is pruned, not only the matching ones. The memory cache is updated now,
    // and the database write is deferred to deferredWrite.
    if (okResult.isNotEmpty() && unexpiredIps.isEmpty()) {
      logger.debug(TAG, "all match ip expire:$matchList")
      res = 2
      val allExpireIps = addressInfo.ipList.filter {
        it.expire < TimeProvider.now()
      }.toList()
      addressInfo.ipList.removeAll(allExpireIps)
      val key = dnsListManager.ipCacheKey(addressInfo.host, addressInfo.carrier)
      dnsListManager.ipCacheStore().memCache().put(key, listOf(addressInfo))
      // deferred write of the pruned address info to db
      deferredWrite = {
        databaseHelper.updateAddressInfo(addressInfo)
      }
    }
    when {
      (okResult.isNotEmpty()) -> {
        logger.debug(
          TAG,
          "ip list cache hit :ip info " + okResult
        )

        // Turns CNAME entries into IP entries and drops any entry without resolved InetAddresses,
        // so a hit can still return an empty list.
        val filterResolvedResult = filterResolved(okResult)

        if (filterResolvedResult.isEmpty()) {
          logger.debug(TAG, "cname list can not be explained")
        }

        return Triple(res, filterResolvedResult, deferredWrite)
      }
      else -> {
        logger.debug(
          TAG,
          "ip list cache not hit"
        )
        // Reached only when no entry matched port, carrier, unit set and the recent-failure check.
        res = 1
        return Triple(res, emptyList(), deferredWrite)
      }
    }
  }

  /**
   * Replaces the cached IP list with the server's list. An empty server list leaves the cache and
   * database untouched and is returned as is.
   */
  private fun mergeIpList(
    key: String,
    addressInfo: AddressInfo,
    ipInfo: List<IpInfo>
  ): List<IpInfo> {
    var resultList: List<IpInfo> = ipInfo

    if (ipInfo.isNotEmpty()) {
      val failedListIps = mutableListOf<IpInfo>()
      val queryCache = dnsListManager.ipCacheStore().memCache()
      val cachedInfo = queryCache.get(key)?.firstOrNull()
      // A cached entry that failed recently and whose IP appears in the new list takes the new
      // expire and weight, and is appended next to the fresh entry so its failure state is kept.
      cachedInfo?.ipList?.forEach {
        if (it.isFailedRecently()) {
          ipInfo.forEach { query ->
            if (query.ip == it.ip) {
              it.expire = query.expire
              it.weight = query.weight
              failedListIps.add(it)
            }
          }
        }
      }
      val mergedList = ipInfo.toMutableList()
      mergedList.addAll(failedListIps)
      addressInfo.ipList.clear()
      addressInfo.ipList.addAll(mergedList)
      // latelyIp is cleared so the next lookup picks from the new list instead of reusing an
      // address from the old one.
      addressInfo.latelyIp = null
      queryCache.put(key, listOf(addressInfo))
      databaseHelper.updateAddressInfo(addressInfo)

      logger.debug(
        "DnsUnionLogic",
        "notify ${addressInfo.host} ip list change to client for evict the connection "
      )
      // Listeners receive only the IP strings from the server response, not the appended failed
      // entries.
      DnsListenerHub.onHostIpsUpdated(
        addressInfo.host,
        ipInfo.map { it.ip }
      )
      resultList = addressInfo.ipList
    }
    return resultList
  }

  /**
   * Keeps literal IPs as they are and resolves non-IP entries through ListUtils.resolveCnames.
   * Only entries whose inetAddressList ends up non-empty are returned.
   */
  private fun filterResolved(result: List<IpInfo>): List<IpInfo> {
    if (result.isEmpty()) {
      return result
    }

    val ipv4OrIpv6 = result.filter {
      IpUtils.isIpAddress(it.ip)
    }.toMutableList()
    // 解析CNAME列表
    val cnames = result.filter {
      !IpUtils.isIpAddress(it.ip)
    }.toMutableList()
    // 把新的拼接成原列表
    ipv4OrIpv6.addAll(ListUtils.resolveCnames(cnames))
    // 解析 InetAddress, 剔除无法解析的条目
    resolveInetAddresses(ipv4OrIpv6)
    val okResult = ipv4OrIpv6.filter {
      it.inetAddressList?.isNotEmpty() ?: false
    }
    return okResult
  }

  /**
   * Resolves each entry in place; a null list is ignored.
   */
  private fun resolveInetAddresses(result: List<IpInfo>?) {
    result?.run {
      for (ipInfo in result) {
        resolveInetAddress(ipInfo)
      }
    }
  }

  private fun parseIpInfo(
    host: String,
    carrier: String,
    line: String,
    dnUnitSet: String?
  ): IpInfo? {
    if (line.isEmpty()) {
      logger.debug(
        "DnsUnionLogic",
        "parseIpInfo empty line."
      )
      return null
    }
    // Trailing empty fields are dropped, so a line of only spaces or commas yields no values and
    // returns null.
    val values: Array<String> = line.trim { it <= ' ' }.split(",".toRegex()).dropLastWhile {
      it.isEmpty()
    }.toTypedArray()

    if (values.isEmpty()) {
      return null
    }

    if (values.size < 5) {// 没有 dnUnitSet 和 weight
      val ip = values[0]
      if (ip.isEmpty()) {
        return null
      }
      return IpInfo(
        host = host,
        dnsType = DnsType.TYPE_HTTP.value,
        ttl = 3600L,
        carrier = carrier,
        ip = ip
      )
    }

    // A non-numeric ttl or weight throws inside this block and is logged, and the line is skipped
    // (null).
    return try {
      val ip = values[0]
      val ttl = values[1].toLong()
      val weight = values[2].toInt()
      IpInfo(
        host = host,
        dnsType = DnsType.TYPE_HTTP.value,
        ttl = ttl,
        carrier = carrier,
        ip = ip,
        weight = weight,
        dnUnitSet = dnUnitSet
      ).also {
        logger.debug("DnsUnionLogic",
          "parseIpInfo--line:$line, info:$it"
        )
      }
    } catch (error: Throwable) {
      logger.error("DnsUnionLogic",
        "parseIpInfo--Exception:",
        error
      )
      null
    }
  }

  /**
   * Fills inetAddress and inetAddressList on the entry itself. An UnknownHostException is logged
   * and leaves the entry unchanged, which filterResolved then drops if its list is still null or
   * empty.
   */
  private fun resolveInetAddress(ip: IpInfo) {
    try {
      when {
        // getByAddress builds the address from the literal bytes and labels it with the host,
        // without a DNS query. Existing values are kept and only nulls are filled.
        IpUtils.isIpv4(ip.ip) -> {
          val cur = InetAddress.getByAddress(ip.host, IpUtils.toBytes(
            ip.ip
          ))
          if (ip.inetAddress == null) ip.inetAddress = cur
          if (ip.inetAddressList == null) {
            ip.inetAddressList = CopyOnWriteArrayList(listOf(cur))
          }
        }
        // In this branch the list is only set to an empty list, so unless it was already filled,
        // filterResolved drops the entry.
        IpUtils.isHostname(ip.ip) -> {
          val cur = InetAddress.getByName(ip.ip)
          if (ip.inetAddress == null) ip.inetAddress = cur
          if (ip.inetAddressList == null) {
            ip.inetAddressList = CopyOnWriteArrayList()
          }
        }
        else -> {
          // Here both fields are overwritten, with the last returned address as the primary one.
          val current = InetAddress.getAllByName(ip.ip).let {
            it?.run { toList() }
          }
          if (current != null && current.isNotEmpty()) {
            ip.inetAddress = current.last()
            ip.inetAddressList = CopyOnWriteArrayList(current)
          }
        }
      }
    } catch (error: UnknownHostException) {
      logger.error(
        TAG,
        "create inetAddress fail " + ip.ip
      )
    }
  }

  /**
   * Sends a success event tagged with region, adg and aug; it is skipped when no statHelper was
   * given.
   */
  private fun reportSuccess(action: String, host: String, msg: String?) {
    statHelper?.reportHttpDns(
      true, action, host,
      dnsEnv.region(),
      deviceResource.deviceInfo().adg(),
      dnsConfig.aug(), msg
    )
  }

  private fun reportFailure(action: String, host: String, msg: String?) {
    statHelper?.reportHttpDns(
      false, action, host,
      dnsEnv.region(),
      deviceResource.deviceInfo().adg(),
      dnsConfig.aug(), msg
    )
  }

  /**
   * Rejects entries that failed recently, then requires an exact port and a case-insensitive
   * carrier match. Unit sets are compared only when both sides have one.
   */
  private fun matchesIpInfo(
    ip: IpInfo,
    port: Int,
    dnUnitSet: String?,
    carrier: String
  ): Boolean {
    return if (ip.isFailedRecently(1800000L)) {
      false
    } else {
      if (ip.port == port && ip.carrier.equals(StringUtils.normalize(carrier), true)) {
        if (ip.dnUnitSet.isNullOrBlank() || dnUnitSet.isNullOrEmpty()) {
          return true // 未做单元化时直接匹配
        }
        StringUtils.normalize(ip.dnUnitSet).equals(dnUnitSet, true)
      } else {
        false
      }
    }
  }

  /**
   * Same test as matchesIpInfo plus an exact IP match, but without the recent-failure check, so a
   * failed entry still counts as an existing copy.
   */
  private fun matchesIp(
    ip: IpInfo,
    address: String,
    port: Int,
    dnUnitSet: String?,
    carrier: String
  ): Boolean {
    return (ip.ip == address) && (ip.port == port) && ip.carrier.equals(
      StringUtils.normalize(carrier),
      true
    ) && (ip.dnUnitSet.isNullOrBlank() || dnUnitSet.isNullOrEmpty() || StringUtils.normalize(ip.dnUnitSet).equals(dnUnitSet, true))
  }

  /**
   * In sync mode it runs on the caller and returns true only when a unit set and a non-empty IP
   * list came back. Otherwise it queues the work on the io executor and returns false at once.
   */
  fun prefetch(
    addressInfo: AddressInfo,
    async: Boolean, sync: Boolean, retry: Boolean,
    actionBefore: () -> Unit = {}
  ): Boolean {
    val prefetcher: () -> Boolean = {
      val result = refreshAddress(addressInfo, async, retry)
      (result != null && result.first != null && result.second.isNotEmpty())
    }
    return if (sync) {
      actionBefore(); prefetcher()
    } else {
      deviceResource.ioExecutor().execute(Runnable { actionBefore(); prefetcher() })
      ; false
    }
  }

  /**
   * Falls back to a fresh, uncached AddressInfo for the device's normalized carrier; it is stored
   * only if mergeIpList later succeeds.
   */
  private fun getAddressInfo(host: String): AddressInfo {
    val carrier = deviceResource.deviceInfo().carrier()
    var info = getCachedAddressInfo(host)
    if (info == null) {
      info = AddressInfo(host = host, dnsType = DnsType.TYPE_HTTP.value,
          carrier = StringUtils.normalize(carrier))
    }
    return info
  }

  fun getCachedAddressInfo(host: String): AddressInfo? {
    return dnsListManager.cachedAddressInfo(host)
  }

  /**
   * Refreshes a host by name. async delays the fetch by one second, and sync decides whether the
   * caller waits.
   */
  fun refreshHost(
    host: String,
    async: Boolean,
    sync: Boolean,
    retry: Boolean,
    actionBefore: () -> Unit = {}
  ): Boolean {
    return prefetch(getAddressInfo(host), async, sync, retry, actionBefore)
  }

  /**
   * The first body line of the server reply becomes the unit set for the host.
   */
  private fun createDomainUnitEntity(host: String, line: String): DomainUnitEntity {
    logger.info(
      TAG,
      "requestDnUnitSetThread success. host:$host, dnUnitSet:$line"
    )
    return DomainUnitEntity(line, 0, host, dnsConfig.aug(), deviceResource.deviceInfo().adg())
  }

  /**
   * A null entity changes nothing and yields null. A blank unit set removes the cached entry and
   * clears the stored units for this host and aug. A non-blank unit set is cached, written to the
   * database and returned.
   */
  private fun updateDomainUnit(
    addressInfo: AddressInfo,
    domainUnit: DomainUnitEntity?
  ): String? {
    domainUnit?.also {
      val key = domainUnitManager.unitCacheKey(addressInfo.host)
      val domainUnitCache = domainUnitManager.unitCacheStore().memCache()
      domainUnitCache.remove(key)
      if (!domainUnit.dnUnitSet.isNullOrBlank()) {
        domainUnitCache.put(key, listOf(domainUnit))
      }
      if (domainUnit.dnUnitSet.isNullOrBlank()) {
        databaseHelper.clearDomainUnits(addressInfo.host, dnsConfig.aug())
      } else {
        databaseHelper.updateDomainUnit(it)
      }
    }
    return domainUnit?.takeIf { !it.dnUnitSet.isNullOrBlank() }?.dnUnitSet
  }

  /**
   * Returns null when there is no server host, when the reply body has only blank lines, or when
   * the request does not produce a parsed result.
   */
  private fun fetchFromServer(
    addressInfo: AddressInfo,
    async: Boolean,
    retry: Boolean
  ): Pair<DomainUnitEntity?, List<IpInfo>>? {
    var carrier = deviceResource.deviceInfo().carrier()
    // The sleep blocks the current thread, which in the non-sync path is an io executor thread.
    if (async) {
      Thread.sleep(1000)
    }
    val host = addressInfo.host
    val url = ServerApi.DnUnitSet.path()
    val request = ServerRequest(url, true).apply {
      setChecker { response -> response.isSuccess() }
    }.setParser(parser = parse@{ response ->
      val newCarrier = response?.headers()?.get("TAP-GSLB-KEY")
      // Only the default carrier is replaced by the TAP-GSLB-KEY header. The new value also
      // changes addressInfo, and the records parsed below use it.
      if (carrier == Globals.DEFAULT_CARRIER.value() && newCarrier != null && newCarrier.isNotEmpty()) {
        carrier = newCarrier
        addressInfo.carrier = newCarrier
      }
      if (response?.isSuccess() == true) {
        reportSuccess(url, addressInfo.host, response.message())
      } else {
        reportFailure(url, addressInfo.host, response?.message())
      }
      val result = response?.body()?.let { body ->
        val source = body.lines()
        if (source.filter { it.isNotBlank() }.isEmpty()) {
          logger.debug(
            TAG,
            "body is empty"
          )
          null
        } else {
          val head = createDomainUnitEntity(addressInfo.host, source[0])
          // Lines after the first are IP records; blank or malformed lines become null and are
          // dropped by mapNotNull.
          val records = source.filterIndexed { index, _ -> index > 0 }.mapNotNull {
            parseIpInfo(host, StringUtils.normalize(carrier),
              it, head?.dnUnitSet)
          }.map {
            // With unit sets disabled, every record gets the default unit set, so matching ignores
            // what the server sent.
            if (!dnsConfig.isUnitSetEnabled()) {// 如果没有开启单元化,则重置单元化状态
              it.dnUnitSet = DomainUnitManager.defaultUnitSet()
            }
            it
          }
          head to records
        }
      }
      if (result != null) {
        return@parse result
      }
      logger.warn(TAG,
        "response is empty")
      return@parse null
    }).apply {
      addParam("dn", StringUtils.normalize(host))
      addParam("region", dnsEnv.region())
      addParam("adg", deviceResource.deviceInfo().adg())
      val unit = domainUnitManager.unitSetOf(StringUtils.normalize(host))
      // Sends the cached unit set for the host, or the default one when none is cached. refreshSet
      // carries the retry flag, and aug is added only when it is non-empty.
      addParam("set", if (!unit.isNullOrEmpty()) domainUnitManager.unitSetOf(StringUtils.normalize(host)).toString() else
        DomainUnitManager.defaultUnitSet())
      addParam("refreshSet", (retry).toString())
      dnsConfig.aug().let { aug ->
        if (aug.isNotEmpty()) {
          addParam("aug", aug)
        }
      }
    }

    return serverHost?.let {
      it.sendRequest(request)
    }
  }

  companion object {
    private const val TAG = "DnsUnionLogic"
  }

}
