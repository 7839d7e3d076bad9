package com.heytap.nearx.cloudconfig.api

import android.content.Context

/** Receives the statistics events of config loads and downloads. */
interface StatisticHandler {
    /**
     * type sorts the event, categoryId and eventId name it, and map holds its values.
     */
    fun recordCustomEvent(context: Context, type: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
