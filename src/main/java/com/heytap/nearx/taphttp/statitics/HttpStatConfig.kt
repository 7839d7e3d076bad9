package com.heytap.nearx.taphttp.statitics

/** Whether calls are measured, and who receives the statistics (the SDK's and its cloud config's). */
class HttpStatConfig @JvmOverloads constructor(
    val enable: Boolean = false,
    val statisticCaller: StatisticCallback? = null,
)
