package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * Conditions of an entity query: [queryMap] matches columns exactly, [likeMap] by substring.
 * A service call's query also names its config ([configCode]) and the method's types (return,
 * entity, response); its parameter handlers add query values by entity field name ([parameters],
 * turned into columns by the entity's QueryConverter) and call values ([params]: country code,
 * area host, config code); [host] is the instance's area host, [domain] an area entry the call is for.
 */
class QueryParams(
    val queryMap: Map<String, String>? = null,
    val likeMap: Map<String, String>? = null
) {
    /**
     * Set only by the secondary constructor; the primary one leaves it empty.
     */
    var configCode: String = ""
        private set
    var types: List<Type> = emptyList()
        private set
    /**
     * Concurrent maps reject null keys and values.
     */
    val parameters: MutableMap<String, String> = ConcurrentHashMap()
    val params: MutableMap<String, String> = ConcurrentHashMap()
    var host: String = ""
    var domain: Any? = null

    /**
     * Calls the primary constructor with no maps, so a service query has a null queryMap and
     * likeMap.
     */
    constructor(configCode: String, types: List<Type>) : this() {
        this.configCode = configCode
        this.types = types
    }

    fun addParam(key: String, value: String) {
        params[key] = value
    }
}
