package com.heytap.nearx.cloudconfig.utils

import android.content.Context
import android.provider.Settings

/**
 * The client id is null where Settings has no ANDROID_ID.
 */
object DeviceUtils {
    /** The device's id that configs are matched against. */
    fun getClientId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
