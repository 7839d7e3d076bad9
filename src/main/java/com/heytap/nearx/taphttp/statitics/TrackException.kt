package com.heytap.nearx.taphttp.statitics

import android.content.Context

/** The exception collector: an uncaught exception is kept for the app's statistics, then handled as before. */
object TrackException {
    @Volatile
    private var installed = false

    @Synchronized
    fun initExceptionProcess(context: Context, appCode: Int) {
        // Installs once per process. Later calls, even with another app code, keep the first
        // preferences file.
        if (installed) return
        installed = true
        val prefs = context.getSharedPreferences("track_exception_$appCode", Context.MODE_PRIVATE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            prefs.edit().putString("last_exception", "${System.currentTimeMillis()} ${thread.name} $throwable").commit()
            // Without a previous handler, the exception is not handled further.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
