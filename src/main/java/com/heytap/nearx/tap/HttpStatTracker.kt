package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * The client's hook beside StatEventListener for statistics of its own steps; StatEventListener
 * measures and records the call's timings into [statHelper] itself, so the tracker adds none.
 */
class HttpStatTracker(val statHelper: HttpStatHelper) : EventListener() {
    /**
     * Does nothing: the call's timings reach statHelper through StatEventListener.
     */
    fun newStream(call: Call) {}
}
