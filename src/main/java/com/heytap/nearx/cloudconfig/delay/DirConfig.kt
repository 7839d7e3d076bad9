package com.heytap.nearx.cloudconfig.delay

import android.content.Context
import java.io.File

/**
 * Where one product's configs are stored, and which data version of each is recorded.
 * Database configs (type 1) lie in the app's database folder, all others in the config folder.
 */
class DirConfig(private val context: Context, private val productId: String) {

    private val configDir = File(context.filesDir, "cloud_config_$productId").apply { mkdirs() }

    private val versions = context.getSharedPreferences("cloud_config_versions_$productId", Context.MODE_PRIVATE)

    fun configPath(configId: String, version: Int, type: Int = 0, suffix: String = ""): String {
        val name = "${productId}_${configId}_$version"
        return if (type == 1) context.getDatabasePath(name).absolutePath
        else File(configDir, if (suffix.isEmpty()) "$name.$type" else "$name.$suffix").absolutePath
    }

    /** The recorded data version of [configId], or -1. */
    fun findVersion(configId: String): Int = versions.getInt(configId, -1)

    fun setVersion(configId: String, version: Int) {
        versions.edit().putInt(configId, version).apply()
    }

    /** True when [version] is the recorded version of [configId] and its data is stored. */
    fun isCurrent(configId: String, version: Int): Boolean =
        findVersion(configId) == version && (1..3).any { File(configPath(configId, version, it)).exists() }
}
