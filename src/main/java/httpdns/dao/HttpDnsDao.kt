/*
 * Reads and writes the HttpDns tables of one SQLite database: address groups, IP entries,
 * domain-unit mappings, server hosts and white-listed domains. A single instance is shared through
 * getInstance, and the Database behind it opens lazily on first use. The database name comes from
 * the suffix given to the first getInstance call. Each write runs its deletes and inserts inside
 * one doTransaction callback, so rows for a key are replaced as a group. Every method catches
 * exceptions and only logs them. Readers then return null or an empty collection, and writers just
 * return.
 */
package httpdns.dao

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import common.log.core.Logger
import app.dns.common.model.DnsType
import netlib.core.common.util.toNonNullString
import netlib.core.storage.db.Database
import netlib.core.storage.db.DbConfig
import netlib.core.storage.db.DbOperator
import netlib.core.storage.db.TransactionCallback
import netlib.core.storage.db.query.QueryParam
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import okhttp3.httpdns.IpInfo

/**
 * 负责HttpDns的数据库访问
 */
class HttpDnsDao private constructor(
    val context: Context,
    private val logger: Logger?,
    private var appIdSuffix: String?
) {

    companion object {

        /**
         * Log tag used for every error and info message in this class.
         */
        private const val TAG = "HttpDnsDao"

        /**
         * Volatile so the double-checked read in getInstance sees an instance that another thread
         * has fully built.
         */
        @Volatile
        private var instance: HttpDnsDao? = null

        /**
         * Only the first call builds the instance, and the arguments of later calls are ignored.
         * The `suffix` argument becomes the constructor's appIdSuffix, which picks the database
         * file name. The application context is stored, so an Activity passed in is not held.
         */
        fun getInstance(
            context: Context,
            logger: Logger? = null,
            suffix: String? = "",
            appIdSuffix: String = ""
        ): HttpDnsDao =
            instance ?: synchronized(HttpDnsDao::class.java) {
                // Second null check inside the lock, so two threads racing past the first check
                // still create just one instance.
                instance ?: (HttpDnsDao(context.applicationContext, logger, suffix)).also { instance = it }
            }
    }

    /**
     * Resolved once, on first access of dao; later changes to appIdSuffix do not rename the
     * database.
     */
    private val dbName by lazy {
        resolveDbName()
    }

    /**
     * Lazy, so no database is opened until the first query or write. It is built with schema
     * version 1 and the entity classes that map to its tables.
     */
    private val dao: Database by lazy {
        Database(context, DbConfig(
            dbName, 1,
            arrayOf(
                DomainUnitEntity::class.java,
                DomainWhiteEntity::class.java,
                ServerHostInfo::class.java,
                IpInfo::class.java,
                DomainUnitEntity::class.java,
                AddressInfo::class.java
            )
        ))
    }

    /**
     * For example, a suffix "abc" gives "net_okhttp_v3_abc.db", and a null or empty suffix gives
     * "net_okhttp_v3.db".
     */
    private fun resolveDbName(): String {
        return if (!appIdSuffix.isNullOrEmpty()) {
            "net_okhttp_v3_$appIdSuffix.db"
        } else {
            "net_okhttp_v3.db"
        }
    }

    fun getDatabase() = dao

    /**
     * Turns any value into an escaped, single-quoted SQL literal through toString(), so that
     * non-string fields such as dnsType or port can be inlined into the delete and update
     * conditions.
     */
    private fun quote(value: Any?): String = DatabaseUtils.sqlEscapeString(value.toString())

    /**
     * 查询地址组映射
     * @return AddressInfo or null
     */
    fun queryAddressInfo(host: String, dnsType: DnsType, carrier: String): AddressInfo? {
        // The address row and its IP list are read as two separate queries, not in one
        // transaction.
        return try {
            // dnsType is bound as the string form of dnsType.value(), matching how the other
            // queries filter on this column.
            val addressInfoList = getDatabase().query(
                QueryParam(
                    false, null,
                    "host = ? AND dnsType = ? AND carrier = ?",
                    arrayOf(host, dnsType.value().toString(), carrier)
                ),
                AddressInfo::class.java
            )
            // If several rows match, only the first is used.
            val addressInfo = addressInfoList?.firstOrNull()
            // On a database error this is null, and the stored ipList of the address row is then
            // left as loaded.
            val ipList: List<IpInfo>? = queryIpInfoList(host, dnsType, carrier)

            // The list on the returned object is replaced in place with the rows from the IpInfo
            // table. This only happens when an address row exists and its ipList is not null.
            addressInfo?.ipList?.let {
                if (ipList != null) {
                    it.clear()
                    it.addAll(ipList)
                }
            }
            addressInfo
        } catch (e: Exception) {
            logger?.error(TAG, "queryAddressInfoList sqlite error")
            null
        }
    }

    /**
     * Returns every mapping stored for the host, across all aug values. It returns an empty list
     * on a null result or on an error.
     */
    fun queryDomainUnitList(host: String): List<DomainUnitEntity> {
        return try {
            getDatabase().query(
                QueryParam(
                    false, null,
                    "host = ?",
                    arrayOf(host)
                ),
                DomainUnitEntity::class.java
            ) ?: emptyList()
        } catch (e: Exception) {
            logger?.error(TAG, "getDnUnitSet sqlite error")
            emptyList()
        }
    }

    /**
     * 根据host、IP类型和运营商查询
     * @return IpInfo list or null
     */
    fun queryIpInfoList(host: String, dnsType: DnsType, carrier: String): List<IpInfo>? {
        return try {
            getDatabase().query(
                QueryParam(
                    false, null,
                    "host = ? AND dnsType = ? AND carrier = ?",
                    arrayOf(host, dnsType.value().toString(), carrier)
                ),
                IpInfo::class.java
            )
        } catch (e: Exception) {
            logger?.error(TAG, "queryIpInfoList sqlite error")
            return null
        }
    }

    /**
     * 根据IP类型查询
     * @return 以host+carrier为键分组的IpInfo
     */
    fun queryIpInfoMap(dnsType: DnsType): Map<String, List<IpInfo>> {
        return try {
            getDatabase().query(
                QueryParam(
                    false, null,
                    "dnsType = ?",
                    arrayOf(dnsType.value().toString())
                ),
                IpInfo::class.java
            )?.groupBy { it.host + it.carrier } ?: emptyMap()
        } catch (e: Exception) {
            logger?.error(TAG, "queryIpInfoByType sqlite error")
            emptyMap()
        }
    }

    /**
     * 更新，插入数据或替换
     */
    fun updateAddressInfo(addressInfo: AddressInfo) {
        try {
            getDatabase().doTransaction(object : TransactionCallback {
                override fun onTransaction(db: DbOperator): Boolean {
                    // Rows are deleted before the insert, so a differing primary key cannot leave
                    // a stale row for the same key.
                    db.delete(
                        "host = ${quote(addressInfo.host)} AND carrier = ${quote(addressInfo.carrier)} AND dnsType = ${quote(addressInfo.dnsType)}",
                        AddressInfo::class.java
                    )
                    //插入数据或者替换
                    db.insert(
                        listOf(addressInfo),
                        DbOperator.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT
                    )
                    //删除IP地址组，并更新
                    db.delete(
                        "host = ${quote(addressInfo.host)} AND carrier = ${quote(addressInfo.carrier)} AND dnsType = ${quote(addressInfo.dnsType)}",
                        IpInfo::class.java
                    )
                    db.insert(
                        addressInfo.ipList,
                        DbOperator.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT
                    )
                    return true
                }

            })
        } catch (e: Exception) {
            logger?.error(TAG, "updateAddressInfos sqlite error")
        }
    }

    /**
     * With an empty aug, every mapping of the host is replaced by this one. Otherwise only the row
     * with the same host and aug is replaced.
     */
    fun updateDomainUnit(domainUnit: DomainUnitEntity) {
        try {
            val host = domainUnit.host
            getDatabase().doTransaction(object : TransactionCallback {
                override fun onTransaction(db: DbOperator): Boolean {
                    // 删除 dn单元映射 全部
                    val delRet = db.delete(
                        if (domainUnit.aug.toNonNullString().isEmpty()) "host = ${quote(host)}" else "host=${quote(host)} and aug=${quote(domainUnit.aug)}",
                        DomainUnitEntity::class.java
                    )
                    //插入 dn单元映射
                    val ids = db.insert(
                        listOf(domainUnit),
                        DbOperator.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT
                    )
                    logger?.info(TAG, "updateDnUnitSet del " + domainUnit + ": " + delRet + " and insertRet:" + ids?.firstOrNull())
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.error(TAG, "updateDnUnitSet sqlite error")
        }

    }

    /**
     * Same delete condition as updateDomainUnit, with no insert afterwards.
     */
    fun clearDomainUnits(host: String, aug: String) {
        try {
            getDatabase().doTransaction(object : TransactionCallback {
                override fun onTransaction(db: DbOperator): Boolean {
                    // 删除 DN单元映射
                    val ret = db.delete(
                        if (aug.toNonNullString().isEmpty()) "host = ${quote(host)}" else "host=${quote(host)} and aug=${quote(aug)}",
                        DomainUnitEntity::class.java
                    )
                    logger?.info(TAG, "updateDnUnitSet del " + host + ": " + ret)
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.error(TAG, "clearDnUnitSet sqlite error")
        }
    }

    /**
     * Replaces all server hosts under presetHost with the given list. The carrier is written into
     * each passed object, so the caller's list is changed too.
     */
    fun updateServerHostList(presetHost: String, carrier: String?, list: List<ServerHostInfo>) {
        try {
            getDatabase().doTransaction(object : TransactionCallback {
                override fun onTransaction(db: DbOperator): Boolean {
                    // Deletes by presetHost only, so rows saved earlier under another carrier for
                    // this host are dropped as well.
                    db.delete(
                        "presetHost = ${quote(presetHost)}",
                        ServerHostInfo::class.java
                    )
                    list.let {
                        for (info in it) {
                            info.carrier = carrier.toNonNullString()
                        }
                    }
                    db.insert(
                        list,
                        DbOperator.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT
                    )
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.error(TAG, "updateServerHostList sqlite error")
        }
    }

    /**
     * Deletes with an empty condition and then inserts dnList. Unlike addWhiteList, this clears
     * the stored white list before inserting.
     */
    fun updateWhiteDomainList(dnList: List<DomainWhiteEntity>) {
        try {
            getDatabase().doTransaction(object : TransactionCallback {
                override fun onTransaction(db: DbOperator): Boolean {
                    db.delete("", DomainWhiteEntity::class.java)
                    db.insert(dnList, DbOperator.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.error(TAG, "updateWhiteDomainList sqlite error")
        }
    }

    /**
     * Adds or replaces entries without deleting, so domains already stored but not in dnList stay.
     */
    fun addWhiteList(dnList: List<DomainWhiteEntity>) {
        try {
            getDatabase().doTransaction(object : TransactionCallback {
                override fun onTransaction(db: DbOperator): Boolean {
                    db.insert(dnList, DbOperator.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.error(TAG, "addWhiteList sqlite error")
        }
    }

    fun queryWhiteDomainList(): List<DomainWhiteEntity> {
        return try {
            getDatabase().query(QueryParam(false), DomainWhiteEntity::class.java) ?: emptyList()
        } catch (e: Exception) {
            logger?.error(TAG, "getWhiteDomainList sqlite error")
            emptyList()
        }
    }

    /**
     * The host argument is matched against the presetHost column, the same key that
     * updateServerHostList writes. It returns null on error, not an empty list.
     */
    fun queryServerListByHost(host: String): List<ServerHostInfo>? {
        return try {
            val list = getDatabase().query(
                QueryParam(
                    false, null,
                    "presetHost = ?",
                    arrayOf(host)
                ),
                ServerHostInfo::class.java
            )
            list
        } catch (e: Exception) {
            logger?.error(TAG, "queryServerListByHost sqlite error")
            return null
        }
    }

    /**
     * Returns all stored server hosts regardless of presetHost, or null on error.
     */
    fun queryServerHostList(): List<ServerHostInfo>? {
        return try {
            getDatabase().query(QueryParam(false), ServerHostInfo::class.java)
        } catch (e: Exception) {
            logger?.error(TAG, "queryServerHostList sqlite error")
            null
        }
    }

    /**
     * Each host, carrier and dnsType key in ipList first loses all of its stored rows, and then
     * the whole list is inserted.
     */
    fun insertOrReplaceIpInfo(ipList: MutableList<IpInfo>) {
        try{
            getDatabase().doTransaction(object: TransactionCallback {
                override fun onTransaction(db: DbOperator): Boolean {
                    // All deletes finish before the single insert. If entries sharing a key were
                    // deleted and inserted one at a time, a later delete would remove rows that an
                    // earlier entry had just inserted.
                    for(info in ipList){
                        db.delete(
                            "host = ${quote(info.host)} AND carrier = ${quote(info.carrier)} AND dnsType = ${quote(info.dnsType)}",
                            IpInfo::class.java
                        )
                    }
                    db.insert(
                        ipList,
                        DbOperator.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT
                    )
                    return true
                }
            })
        } catch (e:Exception){
            logger?.error(TAG, "insertOrReplaceIpInfo sqlite error")
        }
    }

    /**
     * 更新IpInfo失败时间、错误数量、错误信息等（其他不能更新）
     */
    fun updateIpInfo(ipList: MutableList<IpInfo>){
        try{
            getDatabase().doTransaction(object: TransactionCallback{
                override fun onTransaction(db: DbOperator): Boolean {
                    for(info in ipList){
                        val values = ContentValues()
                        values.put("failCount", info.failCount)
                        values.put("failTime", info.failTime)
                        values.put("failMsg", info.failMsg)
                        val result = db.update(
                            values, "host = ${quote(info.host)} AND carrier = ${quote(info.carrier)} AND dnsType = ${quote(info.dnsType)} " +
                                    "AND ip = ${quote(info.ip)} AND port = ${quote(info.port)} AND dn_unit_set = ${quote(info.dnUnitSet)}", IpInfo::class.java)
                        // Each update result is logged at error level, even when the update
                        // succeeds.
                        logger?.error(TAG, "updateIpInfo ${info} result ${result}")
                    }
                    return true
                }
            })
        } catch (e: Exception){
            logger?.error(TAG, "updateIpInfo sqlite error")
        }
    }
}
