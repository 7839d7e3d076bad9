package com.heytap.nearx.http.detector

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

/** The network detector of one product, registered with HeyCenter when network detection is on. */
class NetworkDetectorManager(val context: Context, val productId: String, val cloudConfig: CloudConfigCtrl)
