/*
 * Holds a context, code, callback and executor for statistics, but report only writes the event
 * and its pairs to the debug log. packageName and versionCode are computed lazily on first access,
 * and versionCode falls back to 0 if the package lookup throws.
 */
package app.httpdns.switcher

import android.content.Context

import common.log.core.Logger

import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class StatReporter(
    private val context: Context,
    private val statCode: Int = HttpStatHelper.APP_CODE,
    private val callback: StatisticCallback?,
    private val logger: Logger?,
    private val executor: Executor = Executors.newSingleThreadExecutor()
) {

    fun getContext(): Context {
        return context
    }

    private val packageName by lazy {
        return@lazy getContext().packageName
    }

    private val versionCode by lazy {
        return@lazy try {
            getContext().let {
                it.packageManager.getPackageInfo(it.packageName, 0).versionCode
            }
        } catch (e: Throwable) {
            0
        }
    }

    fun report(event: String, vararg keyValue: Pair<String, String>) {
        // toMap keeps the last value for a repeated key, so ("host" to "a", "host" to "b") logs
        // host=b.
        logger?.debug("IPv6 StatHandler", "event $event,value ${keyValue.toMap()}")
    }
}
