package com.heytap.nearx.cloudconfig.api

import android.content.Context
import common.log.core.Logger

/** The default statistics handler: writes each event to the config's log. */
class StatisticHandlerImpl(private val context: Context, private val logger: Logger) : StatisticHandler {
    override fun recordCustomEvent(context: Context, type: Int, categoryId: String, eventId: String, map: Map<String, String>) {
        // Events go only to the log, under the tag Statistics.
        logger.info("Statistics", "event $type/$categoryId/$eventId: $map")
    }
}
