package base.net.ipv6

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter

/** The IPv6 switcher ConfigInitTask starts with the product's cloud config (IpSwitcherCenter's init). */
interface Ipv6Switcher {
    /**
     * Starts the switcher with the product's cloud config for the given product id.
     */
    fun init(cloudConfigCtrl: CloudConfigCtrl, heytapCenter: HeyCenter, productId: String)
}
