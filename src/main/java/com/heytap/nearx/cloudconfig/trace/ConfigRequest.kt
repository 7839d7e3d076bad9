package com.heytap.nearx.cloudconfig.trace

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.adapter.ConfigStateManager
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import kotlin.random.Random

/**
 * Progress of one config's load: the last [step] reached (2 unpacking, 3 checking, 4 stored at
 * [path]) and the [error] that stopped it, if any. A download's request ([create]) reports each
 * step to the product's state manager: step 4 is the config updated.
 */
class ConfigRequest(
    private val configId: String = "",
    private val version: Int = 0,
    private val stateManager: ConfigStateManager? = null,
    private val sampleRatio: Int = 0,
    private val statistics: Map<String, String> = emptyMap(),
    private val log: (String) -> Unit = {}
) {
    @Volatile
    var step = 0
        private set

    @Volatile
    var path = ""
        private set

    @Volatile
    var error: Throwable? = null
        private set

    /** Set when the download was not tried for the device's network type. */
    @Volatile
    private var networkFlag = 0

    // An empty path keeps the earlier one, so step 4 can report a path stored at a previous step.
    fun reportStep(step: Int, path: String = "") {
        this.step = step
        if (path.isNotEmpty()) this.path = path
        log("[$configId] step $step $path")
        // Without a state manager the step is only logged.
        val manager = stateManager ?: return
        val type = manager.getOrCreateTrace(configId).type
        // Step 4 reports the update with the last nonempty path; every other step reports loading.
        if (step == 4) manager.onConfigUpdated(type, configId, version, this.path)
        else manager.onConfigLoading(type, configId, step)
    }

    fun reportError(e: Throwable) {
        // The step is left as it was, so the error code names the step that failed.
        error = e
        log("[$configId] failed at step $step: $e")
    }

    /** The trace of [configId] in the product's state manager, if this request reports to one. */
    fun trace(configId: String): ConfigBean? = stateManager?.getOrCreateTrace(configId)

    fun setNetworkFlag(flag: Int) {
        networkFlag = flag
    }

    // Needs step 4, no error and no network flag; an error after step 4 still makes it fail.
    fun isSuccess(): Boolean = step == 4 && error == null && networkFlag == 0

    /** The network flag, else minus the step that failed. */
    fun getErrorCode(): Int = if (networkFlag != 0) networkFlag else -step

    // Without an error it names the step reached, e.g. "stopped at step 3".
    fun getErrorMessage(): String = error?.toString() ?: "stopped at step $step"

    /** The download's statistics, for the share ([sampleRatio] percent) of downloads that are sampled. */
    fun getExtraParams(context: Context): Map<String, String>? {
        // nextInt(100) is 0 to 99: ratio 0 never samples, 100 or more always does, 30 about three
        // in ten.
        if (Random.nextInt(100) >= sampleRatio) return null
        // On a shared key the request's own value replaces the statistics entry.
        return statistics + mapOf("config_id" to configId, "version" to "$version", "step" to "$step",
            "success" to "${isSuccess()}", "error" to (error?.toString() ?: ""), "package" to context.packageName)
    }

    companion object {
        /**
         * The statistics name the product, data version, device, region and whether the controller
         * is in debug.
         */
        fun create(
            sampleRatio: Int, productId: String, configId: String, version: Int, dataVersion: Int,
            deviceId: String, region: String, controller: CloudConfigCtrl,
            stateManager: ConfigStateManager, log: (String) -> Unit
        ) = ConfigRequest(configId, version, stateManager, sampleRatio,
            mapOf("product_id" to productId, "data_version" to "$dataVersion", "device_id" to deviceId,
                "region" to region, "env_test" to "${controller.isDebug()}"), log)
    }
}
