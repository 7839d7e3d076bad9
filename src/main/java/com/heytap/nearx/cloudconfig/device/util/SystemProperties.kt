package com.heytap.nearx.cloudconfig.device.util

/** Reads Android's system properties. */
object SystemProperties {
    /**
     * Gives def when the key has no value set.
     */
    fun get(key: String, def: String): String = android.os.SystemProperties.get(key, def)
}
