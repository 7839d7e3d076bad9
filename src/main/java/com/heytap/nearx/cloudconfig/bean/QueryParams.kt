package com.heytap.nearx.cloudconfig.bean

/**
 * Conditions of an entity query: [queryMap] matches columns exactly, [likeMap] by substring.
 */
class QueryParams(
    val queryMap: Map<String, String>? = null,
    val likeMap: Map<String, String>? = null
)
