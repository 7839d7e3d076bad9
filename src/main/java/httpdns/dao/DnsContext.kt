package httpdns.dao

import android.content.Context
import android.content.SharedPreferences
import app.dns.common.service.CarrierInfo
import common.log.core.Logger
import httpdns.core.api.DeviceComponent
import java.util.concurrent.ExecutorService

/**
 * What the DNS parts share: the app's context, the logger, the settings store, the device and the
 * IO executor.
 */
class DnsContext(
    private val context: Context,
    private val logger: Logger,
    private val spConfig: SharedPreferences,
    private val deviceInfo: DeviceComponent,
    private val ioExecutor: ExecutorService,
) {
    fun context(): Context = context

    fun logger(): Logger = logger

    fun spConfig(): SharedPreferences = spConfig

    fun deviceInfo(): DeviceComponent = deviceInfo

    /**
     * The same DeviceComponent, exposed only as CarrierInfo.
     */
    fun carrierInfo(): CarrierInfo = deviceInfo

    fun ioExecutor(): ExecutorService = ioExecutor

    /** Keeps the GSLB key a response gave. */
    fun setGslbKey(key: String) {
        // apply updates memory at once and writes to disk later, so a later read sees the key even
        // before the write ends.
        spConfig.edit().putString("gslb_key", key).apply()
    }
}
