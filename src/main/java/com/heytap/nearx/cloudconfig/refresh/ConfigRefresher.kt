package com.heytap.nearx.cloudconfig.refresh

import android.content.Context

/** Keeps the application context and process name of the instances that refresh configs. */
object ConfigRefresher {
    @Volatile
    var context: Context? = null
        private set

    @Volatile
    var processName: String = ""
        private set

    fun init(context: Context, processName: String) {
        // Keeps the application context when there is one, so no shorter-lived context is held.
        this.context = context.applicationContext ?: context
        this.processName = processName
    }
}
