package com.heytap.nearx.cloudconfig.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.delay.DirConfig

/** Checks for updates when the network comes back (registered for instances that update on network changes). */
class ConnectivityReceiver(private val ctrl: CloudConfigCtrl, private val configStore: DirConfig) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The intent is never read: any broadcast delivered here starts a check, but only while
        // ctrl reports the network available.
        if (ctrl.isNetworkAvailable()) {
            ctrl.logger.debug("Network", "network available, product version ${configStore.productVersion()}: check update")
            ctrl.checkUpdate(false)
        }
    }
}
