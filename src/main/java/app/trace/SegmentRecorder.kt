package app.trace

import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** Records each finished segment: to the debug log, and to the app's statistics as an "app_trace" event. */
class SegmentRecorder(private val settings: TraceSettings) {
    fun record(segment: TraceSegment) {
        val values = segment.toMap()
        // Logged only when a logger is set.
        settings.logger?.debug(TAG, "segment $values")
        // Every segment field becomes an event value. Without a callback, the segment reaches only
        // the log.
        settings.callback?.recordCustomEvent(settings.context, HttpStatHelper.APP_CODE, CATEGORY, EVENT_ID, values)
    }

    private companion object {
        const val TAG = "AppTrace"
        const val CATEGORY = "app_trace"
        const val EVENT_ID = "trace_segment"
    }
}
