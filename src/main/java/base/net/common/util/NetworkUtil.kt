package base.net.common.util

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device is online; the context is the app's, set when the SDK's cloud config is built. */
object NetworkUtil {
    @Volatile
    var context: Context? = null

    /** True while no context is known. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        // No context or no connectivity service counts as online.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        // No active network gives false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
