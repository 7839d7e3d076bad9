package com.heytap.nearx.cloudconfig.delay

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Where one product's configs are stored, and which data version of each is recorded.
 * Database configs (type 1) lie in the app's database folder, all others in the config folder.
 * Also the product's state: its config version on the server and the result of the last check.
 */
class DirConfig(private val context: Context, private val productId: String) {

    /**
     * Created during construction; mkdirs does nothing if the folder already exists.
     */
    private val configDir = File(context.filesDir, "cloud_config_$productId").apply { mkdirs() }

    /**
     * Maps configId to an Int version, and getLocalConfigs casts each value to Int.
     */
    private val versions = context.getSharedPreferences("cloud_config_versions_$productId", Context.MODE_PRIVATE)

    private val product = context.getSharedPreferences("cloud_config_product_$productId", Context.MODE_PRIVATE)

    /**
     * Read once at construction. The setters change only memory until flush.
     */
    @Volatile
    private var productVersion = product.getInt("version", 0)

    @Volatile
    private var status = product.getInt("status", 0)

    private val checkTimes = ConcurrentHashMap<String, Long>()

    /**
     * Example for product p, config c, version 5: type 1 gives database p_c_5, type 2 gives
     * p_c_5.2, and suffix zip gives p_c_5.zip.
     */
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

    /** The configs whose recorded version is stored here. */
    fun getLocalConfigs(): List<ConfigInfo> = versions.all.mapNotNull { (configId, version) ->
        val type = (1..3).firstOrNull { File(configPath(configId, version as Int, it)).exists() }
        type?.let { ConfigInfo(configId, it, version as Int) }
    }

    fun getCount(): Int = getLocalConfigs().size

    /** The product's config version on the server as last checked, 0 before. */
    fun productVersion(): Int = productVersion

    /**
     * The product's version, not a config's; kept in memory until flush.
     */
    fun setVersion(version: Int) {
        productVersion = version
    }

    /** -1: the last check stored all configs; 1: some waited for Wi-Fi; 0: some failed. */
    fun getStatus(): Int = status

    fun setStatus(status: Int) {
        this.status = status
    }

    /**
     * True until a product version other than 0 is set.
     */
    fun isFirstCheck(): Boolean = productVersion == 0

    /** Writes the product's state. */
    fun flush() {
        // apply writes in the background, so the state lands on disk later.
        product.edit().putInt("version", productVersion).putInt("status", status).apply()
    }

    /**
     * Milliseconds before [configId] may be checked on its own again (once in [CHECK_INTERVAL]);
     * at 0 or less the check is counted from now.
     */
    fun checkInterval(configId: String): Long {
        val now = System.currentTimeMillis()
        // A config never checked counts from 0, so the first call comes out negative. For example,
        // checked at 100,000 ms and asked at 160,000 ms leaves 60,000 ms.
        val left = (checkTimes[configId] ?: 0L) + CHECK_INTERVAL - now
        // Only an allowed check resets the clock, so a refused one does not lengthen the wait.
        if (left <= 0) checkTimes[configId] = now
        return left
    }

    /** Deletes [file], the stored data of [configId] (of [type]), and its recorded version. */
    fun removeConfigFile(configId: String, type: Int, file: File) {
        // deleteRecursively removes either a single file or a directory tree.
        file.deleteRecursively()
        versions.edit().remove(configId).apply()
    }

    companion object {
        const val CHECK_INTERVAL = 2 * 60 * 1000L
    }
}
