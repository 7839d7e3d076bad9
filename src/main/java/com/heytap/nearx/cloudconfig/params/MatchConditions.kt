package com.heytap.nearx.cloudconfig.params

/** The device and app values that the server matches configs against. */
data class MatchConditions(
    val deviceId: String = "",
    val region: String = "",
    val model: String = "",
    val osVersion: String = "",
    val buildNumber: String = "",
    val channel: String = "",
    val romVersion: String = "",
    val versionCode: Int = 0,
    val customParams: Map<String, String> = emptyMap()
)
