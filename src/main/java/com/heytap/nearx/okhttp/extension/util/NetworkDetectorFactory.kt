/*
 * Builds a product's network detector with the application context, falling back to the given
 * context when that is null.
 */
package com.heytap.nearx.okhttp.extension.util

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.http.detector.NetworkDetectorManager

object NetworkDetectorFactory {
    fun create(context: Context, productId: String, cloudConfig: CloudConfigCtrl): NetworkDetectorManager =
        NetworkDetectorManager(context.applicationContext ?: context, productId, cloudConfig)
}
