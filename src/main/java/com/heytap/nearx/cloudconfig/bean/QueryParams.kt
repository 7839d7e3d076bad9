package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * Conditions of an entity query: [queryMap] matches columns exactly, [likeMap] by substring.
 * A service call's query also names its config ([configCode]), the method's types (return,
 * entity, response) and carries the values its parameter handlers add ([parameters], [host]).
 */
class QueryParams(
    val queryMap: Map<String, String>? = null,
    val likeMap: Map<String, String>? = null
) {
    var configCode: String = ""
        private set
    var types: List<Type> = emptyList()
        private set
    val parameters: MutableMap<String, String> = ConcurrentHashMap()
    var host: String = ""

    constructor(configCode: String, types: List<Type>) : this() {
        this.configCode = configCode
        this.types = types
    }

    fun addParam(key: String, value: String) {
        parameters[key] = value
    }
}
