package app.trace

import android.net.Uri
import net.httpdns.core.util.TimeProvider
import java.util.UUID
import kotlin.random.Random

/** Makes a request's segment and samples it. */
object TraceHolder {
    /** The app's request is the trace's first segment. */
    private const val ROOT_LEVEL = "0"

    /**
     * An explicit host wins over the URL's. A URL with no host gives a null host.
     */
    fun build(url: String, method: String, host: String?): TraceSegment =
        TraceSegment(url, method, host ?: Uri.parse(url).host, TimeProvider.now())

    /** The segment, given a new trace id and the root level, for [samplingRatio] percent of calls; else null. */
    fun sample(segment: TraceSegment, samplingRatio: Int): TraceSegment? {
        // nextInt(100) is 0 to 99. A ratio of 30 keeps 30 draws in 100, 0 keeps none, and 100 or
        // more keeps all.
        if (Random.nextInt(100) >= samplingRatio) return null
        return segment.apply {
            // A UUID without dashes: 32 hex characters.
            traceId = UUID.randomUUID().toString().replace("-", "")
            level = ROOT_LEVEL
        }
    }
}
