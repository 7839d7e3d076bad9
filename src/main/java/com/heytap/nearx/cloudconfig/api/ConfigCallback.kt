package com.heytap.nearx.cloudconfig.api

import android.content.Context

/** Receives the statistics events of a config source. */
interface ConfigCallback {
    fun recordEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)
}
