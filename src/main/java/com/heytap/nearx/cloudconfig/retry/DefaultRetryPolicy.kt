/*
 * Retry back-off that grows linearly with consecutive failed checks and drops to zero after a
 * success.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import java.util.concurrent.atomic.AtomicInteger

/** Waits 5 seconds more after each failed check, up to 30, until a check succeeds. */
class DefaultRetryPolicy : RetryPolicy {
    private val failures = AtomicInteger(0)

    @Volatile
    private var lastFailure = ""

    override fun attach(cloudConfig: CloudConfigCtrl, context: Context, deviceId: String) {
        cloudConfig.logger.debug("Retry", "retry policy attached, last failure [$lastFailure]")
    }

    override fun recordCheckTime(time: String) {
        lastFailure = time
        failures.incrementAndGet()
    }

    override fun resetRetry() {
        failures.set(0)
    }

    /**
     * Failures are capped at 6: 0 failures give 0 ms, 2 give 10000, 9 give 30000.
     */
    override fun getRetryDelay(): Long = minOf(failures.get(), 6) * 5000L
}
