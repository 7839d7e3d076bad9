package com.heytap.nearx.cloudconfig.params

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

/** The device's model and versions, and its network type. */
class DeviceInfo(context: Context) {
    /**
     * A null field becomes an empty string.
     */
    val model: String = Build.MODEL ?: ""
    val osVersion: String = Build.VERSION.RELEASE ?: ""
    val romVersion: String = Build.DISPLAY ?: ""

    companion object {
        /** "WIFI", "MOBILE", or "UNKNOWN" when no network is connected. */
        @Suppress("DEPRECATION")
        fun getNetworkType(context: Context): String {
            // Without a ConnectivityManager the answer is "UNKNOWN", as when nothing is connected.
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "UNKNOWN"
            val info = manager.activeNetworkInfo
            return when {
                info == null || !info.isConnected -> "UNKNOWN"
                // Every other connected type counts as "MOBILE", Ethernet included.
                info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
                else -> "MOBILE"
            }
        }
    }
}
