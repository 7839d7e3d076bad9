package httpdns.core.api

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import app.dns.common.service.CarrierInfo
import net.httpdns.core.env.Globals

/**
 * The device facts the DNS code sends and keys its caches by; registered with HeyCenter as a
 * component. [adg] is the device group the app assigns, empty when none.
 */
class DeviceComponent @JvmOverloads constructor(
    private val context: Context,
    private val adg: String = "",
) : CarrierInfo {
    fun model(): String = Build.MODEL

    fun osVersion(): String = Build.VERSION.RELEASE

    fun romVersion(): String = Build.DISPLAY

    fun adg(): String = adg

    /** The SIM operator (MCC and MNC), or [Globals.DEFAULT_CARRIER] when there is none. */
    fun carrier(): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // An empty operator string counts as none, as does a missing TelephonyManager; both give
        // the default carrier.
        return telephony?.simOperator?.takeIf { it.isNotEmpty() } ?: Globals.DEFAULT_CARRIER.value()
    }

    /**
     * The CarrierInfo property asks TelephonyManager again on every read; nothing is cached.
     */
    override val carrier: String
        get() = carrier()
}
