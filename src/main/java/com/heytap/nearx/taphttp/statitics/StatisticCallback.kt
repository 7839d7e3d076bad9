package com.heytap.nearx.taphttp.statitics

import android.content.Context

/** The app's statistics receiver: one event of a category, with its values. */
interface StatisticCallback {
    /**
     * type is the statistics type, such as HttpStatHelper.APP_CODE; map holds the event's values
     * as text.
     */
    fun recordCustomEvent(context: Context, type: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
