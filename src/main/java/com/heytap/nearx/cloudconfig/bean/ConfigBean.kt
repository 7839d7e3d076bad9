package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.delay.DirConfig
import java.io.File

/**
 * The trace of one config: where its data lies ([path]), of which [type] and [version], and its
 * [state] (see [ConfigUtils.isValid]), which is handed to the state callback on each change.
 * [cached]: its data came from a bundled or local source; [preloaded]: a default config of the
 * instance; [step]: the last step of its load.
 */
class ConfigBean(
    val dirConfig: DirConfig,
    val configId: String,
    @Volatile var type: Int = 0,
    @Volatile var version: Int = -1,
    @Volatile var cached: Boolean = false,
    @Volatile var preloaded: Boolean = false
) {
    @Volatile
    var path: String = ""

    @Volatile
    var step: Int = 0

    @Volatile
    private var stateCallback: ((Int) -> Unit)? = null

    @Volatile
    var state: Int = 0
        set(value) {
            field = value
            // Runs on the setting thread after the field is stored, on every set, even when the
            // value is unchanged.
            stateCallback?.invoke(value)
        }

    fun setStateCallback(callback: (Int) -> Unit) {
        // Holds a single callback, so setting another replaces it. Until one is set, state changes
        // notify nobody.
        stateCallback = callback
    }

    /** True while the config has no readable data. */
    fun needCheckUpdate(): Boolean = !ConfigUtils.isValid(state)

    /** Told when a provider of this config is handed a file it cannot switch to. */
    fun interface UpdateCallback {
        fun onConfigUpdated(configId: String, type: Int, file: File)
    }

    /**
     * The default does nothing, so providers may call it before anyone registers.
     */
    @Volatile
    var updateCallback: UpdateCallback = UpdateCallback { _, _, _ -> }
}
