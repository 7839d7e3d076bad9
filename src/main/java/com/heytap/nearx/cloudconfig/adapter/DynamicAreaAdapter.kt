/*
 * Adapts cloud config queries whose entity is DomainEntry into lists of area hosts, inventing a
 * country-specific host when the query gives none. The companion factory picks this adapter for
 * return types whose entity is DomainEntry or List<DomainEntry>, either directly or inside
 * Observable. convertResult then fills in missing hosts through fallbackDomains and hands the list
 * to RequestCallAdapter.convertResult. To build a fallback, the first label of the source host
 * gets a "-country" suffix, and the resulting name is used only if a DNS lookup resolves it.
 */
package com.heytap.nearx.cloudconfig.adapter

import android.net.Uri
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.DomainEntry
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress
import java.util.regex.Pattern

class DynamicAreaAdapter<T, R>(
    private val cloudConfig: CloudConfigCtrl,
    returnType: Type,
    entityType: Type,
    isObservable: Boolean
) : RequestCallAdapter<T, R>(cloudConfig, returnType, entityType, isObservable) {

    private val logger = cloudConfig.logger

    companion object {

        val factory: CallAdapter.CallAdapterFactory =
                object : CallAdapter.CallAdapterFactory() {

                    /**
                     * 实现逻辑:
                     *  1. 通过TypeUtils获取returnType的原始类型
                     *  2. entityType为DomainEntry或List<DomainEntry>
                     */
                    override fun get(
                        returnType: Type,
                        annotations: Array<Annotation>,
                        cloudConfig: CloudConfigCtrl
                    ): CallAdapter<*, *>? {
                        // Direct case: DomainEntry or List<DomainEntry> gives a non-observable
                        // adapter whose entity type is the raw type, for example List. Any other
                        // type that is not parameterized is refused with null.
                        val rawType = TypeUtils.getRawType(returnType)

                        if (getEntityType(returnType, rawType) == DomainEntry::class.java) {
                            return DynamicAreaAdapter<Any, Any>(
                                cloudConfig, returnType,
                                rawType, false
                            )
                        }

                        if (returnType !is ParameterizedType) {
                            return null
                        }

                        val firstParamType = TypeUtils.getTypeArgument(0, returnType)
                        val entityType = TypeUtils.getRawType(firstParamType)
                        // Observable case: Observable<DomainEntry> or
                        // Observable<List<DomainEntry>> gives an observable adapter. Everything
                        // else returns null, so another factory can handle the type.
                        if (rawType == Observable::class.java &&
                            getEntityType(firstParamType, entityType) == DomainEntry::class.java
                        ) {
                            return DynamicAreaAdapter<Any, Any>(
                                cloudConfig,
                                returnType, entityType, true
                            )
                        }
                        return null
                    }

                    /**
                     * 获取entityType真实类型
                     * entityType不为List，直接返回; 为List需要返回泛型参数的类型
                     */
                    fun getEntityType(returnType: Type, entityType: Type): Type {
                        // For example, returnType List<DomainEntry> with raw type List gives
                        // DomainEntry, and a plain DomainEntry type is returned as it is.
                        return if (entityType == List::class.java) {
                            val parameterizedType = returnType as ParameterizedType
                            val paramType = TypeUtils.getTypeArgument(0, parameterizedType)
                            TypeUtils.getRawType(paramType)

                        } else {
                            entityType
                        }
                    }
                }
    }

    /**
     * sourceHost must match this URL-like pattern as a whole string, with an optional scheme,
     * before any fallback is tried.
     */
    private val pattern = Pattern
        .compile("((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&:/~\\+#]*[\\w\\-\\@?^=%&/~\\+#])?")

    // A host name without its port; a scheme (followed by ":/") never matches.
    private val hostPattern = Pattern
            .compile("[0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*+(?!:/)")

    /**
     * 按国家码拼接降级域名，拼接后的域名可解析时返回对应的DomainEntry
     */
    private fun fallbackDomains(
        configCode: String,
        countryCode: String,
        sourceHost: String?,
        default: String = ""
    ): List<T>? {
        // Return contract: an empty list when offline, when the source host is unusable, or when
        // DNS fails; a single DomainEntry when the derived name resolves; null only when no host
        // can be taken out of sourceHost.
        if (!cloudConfig.isNetworkAvailable()) {
            logHost("②>> 降级拼接域名失败，无可用网络", configCode)
            return listOf()
        }
        if (sourceHost.isNullOrEmpty() || !pattern.matcher(sourceHost).matches()) {
            logHost("②>> 降级拼接域名失败，未知的域名: $sourceHost", configCode)
            return listOf()
        }
        val matcher = hostPattern.matcher(sourceHost)
        var host = if (matcher.find()) matcher.group() else null
        // Uri parsing is used only when the host pattern finds nothing in sourceHost.
        host = host ?: Uri.parse(sourceHost).host
        host?.let { h ->
            val prefix = h.split(".")[0]
            // Worked example: host "api.example.com" with country "IN" gives prefix "api", join
            // "api-in" and DNS lookup name "api-in.example.com".
            val join = prefix + "-" + countryCode.toLowerCase()
            val domain = h.replace(prefix, join)
            val addresses = try {
                InetAddress.getAllByName(domain)
            } catch (e: Exception) {
                arrayOf<InetAddress>()
            }

            return (if (addresses.isNotEmpty()) {
                logHost("②>> 使用域名降级策略, 尝试拼接域名: $domain", configCode)
                // The returned entry keeps the whole sourceHost, with only the prefix changed,
                // while the DNS check used the bare host.
                val changeHost = sourceHost.replace(prefix, prefix + "-" + countryCode.toLowerCase())
                listOf(DomainEntry(countryCode, changeHost, countryCode, default, 2))
            } else {
                logHost("②>> 降级拼接域名失败，未知的域名: $domain", configCode)
                listOf<DomainEntry>()
            }) as List<T>
        }
        return null
    }

    private fun logHost(message: String, configCode: String) {
        logger.info("DynamicAreaHost[$configCode]", message)
    }

    /**
     * 处理最终请求回来的结果
     * 如果结果为空 或 返回null 按规则拼接域名; 否则对areaHost为空的条目按规则拼接域名
     */
    override fun <ResultT, ReturnT> convertResult(
        queryParams: QueryParams,
        origin: List<ResultT>?
    ): ReturnT? {
        val domain = queryParams.domain
        val p = queryParams.params
        // The params supply configCode, which is used only for logging, and the user's country
        // code and area host. userAreaHost serves as the source host in both branches below.
        val configCode = p["config_code"]?.toString() ?: ""

        // 用户传递的国家码
        val userCountryCode = p["countryCode"]?.toString()

        // 用户传递的areaHost
        val userAreaHost = p["areaHost"]?.toString()

        // 真实domain 类型为DomainEntry
        val realDomain = domain as? DomainEntry
        val countryCode = realDomain?.countryCode ?: ""
        val areaHost = realDomain?.host ?: ""
        var result: List<Any?>? = origin

        if (origin == null || origin.isEmpty()) {
            logHost("①>> 未查询到匹配的国家码和对应域名", configCode)

            // 获取动态域名失败，按规则拼接域名
            result = fallbackDomains(configCode, userCountryCode ?: countryCode, userAreaHost)

        } else {
            val entry = origin.map { i ->
                if (i is DomainEntry) {
                    // Every returned DomainEntry is set to state 1 before it is checked for a
                    // host, even the ones that are later replaced by a fallback.
                    i.state = 1
                    if (i.host.isNullOrEmpty() && i.area.isNotEmpty()) {
                        // The fallback uses the entry's own area as the country code and its tag
                        // as the default. Only the first fallback entry replaces the original one.
                        val fallbackDomains =
                                fallbackDomains(
                                        configCode,
                                        i.area,
                                        userAreaHost,
                                        i.tag
                                )

                        // With no fallback domain (offline, or DNS fails) the entry stays as it came.
                        fallbackDomains?.firstOrNull() ?: i
                    } else {
                        i
                    }
                } else i
            }
            logHost("①>> 查询匹配的国家码和对应域名为： $origin", configCode)
            result = entry
        }
        // Whether the list came from the query or from a fallback, it is passed to the base
        // adapter, which builds the final return value.
        return super.convertResult<Any?, ReturnT>(queryParams, result)
    }
}
