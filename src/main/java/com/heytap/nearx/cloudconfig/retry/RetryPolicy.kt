package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

/** The retry policy of update checks and downloads. */
interface RetryPolicy {
    /**
     * Binds the policy to one instance; the default policy only logs here.
     */
    fun attach(cloudConfig: CloudConfigCtrl, context: Context, deviceId: String)

    /** A check failed at [time] (milliseconds, as text). */
    fun recordCheckTime(time: String)

    /** A check succeeded. */
    fun resetRetry()

    /** Milliseconds to wait before a failed download is tried again. */
    fun getRetryDelay(): Long
}
