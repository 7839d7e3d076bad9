package app.trace

import android.content.Context
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import common.log.core.Logger

/**
 * The app trace's settings: the percent of requests sampled (asked at each request, so a newer trace
 * config counts at once) and where recorded segments go (the log and the app's [callback]).
 */
class TraceSettings(
    val context: Context,
    private val samplingRatioSource: () -> Int,
    val callback: StatisticCallback?,
    val logger: Logger?
) {
    /**
     * Read anew on each access, so two reads can differ.
     */
    val samplingRatio: Int
        get() = samplingRatioSource()
}
