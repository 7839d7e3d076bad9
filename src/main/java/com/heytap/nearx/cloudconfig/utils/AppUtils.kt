/*
 * Small Android helpers: the application context, and whether the caller runs on the main thread.
 */
package com.heytap.nearx.cloudconfig.utils

import android.content.Context
import android.os.Looper

object AppUtils {
    fun getApplicationContext(context: Context): Context? = context.applicationContext

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
