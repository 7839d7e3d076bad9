/*
 * Passes cloud config's custom statistics events, unchanged, to the statistic caller held in the
 * stat config; when no caller is set, the event is dropped.
 */
package com.heytap.okhttp.support

import android.content.Context
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

/**
 * 统计日志的上报
 */
class StatEventRecorder(
    private val statConfig: HttpStatConfig
) : StatisticHandler {
    override fun recordCustomEvent(
        context: Context,
        type: Int,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        statConfig.statisticCaller?.recordCustomEvent(context, type, categoryId, eventId, map)
    }
}
