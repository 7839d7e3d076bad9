/*
 * Answers the network callback's availability query by delegating to
 * NetworkUtil.isNetworkAvailable.
 */
package com.heytap.okhttp.support

import base.net.common.util.NetworkUtil
import com.heytap.nearx.net.NetworkCallback

/**
 * 网络可用性检查
 */
class NetworkAvailabilityChecker : NetworkCallback {
    override fun isNetworkAvailable(): Boolean {
        return NetworkUtil.isNetworkAvailable()
    }

}
