package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.delay.DirConfig
import java.io.File

/**
 * The trace of one config: where its data lies ([path]), of which [type] and [version], and its
 * [state] (see [ConfigUtils.isValid]).
 */
class ConfigBean(
    val dirConfig: DirConfig,
    val configId: String,
    @Volatile var type: Int = 0,
    @Volatile var version: Int = -1
) {
    @Volatile
    var path: String = ""

    @Volatile
    var state: Int = 0

    /** Told when a provider of this config is handed a file it cannot switch to. */
    fun interface UpdateCallback {
        fun onConfigUpdated(configId: String, type: Int, file: File)
    }

    @Volatile
    var updateCallback: UpdateCallback = UpdateCallback { _, _, _ -> }
}
