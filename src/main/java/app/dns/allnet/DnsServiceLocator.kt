/*
 * Obtains the UrlParser instance from HeyCenter.getService and passes the nullable result straight
 * through.
 */
package app.dns.allnet

import app.dns.common.service.UrlParser
import com.heytap.nearx.taphttp.core.HeyCenter

internal object DnsServiceLocator {
    fun getService(): UrlParser? {
        // 使用 HeyCenter.getService 方法来获取 UrlParser 类型的服务实例
        return HeyCenter.getService(UrlParser::class.java)
    }
}
