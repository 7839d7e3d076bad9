package app.dns.allnet

import okhttp3.httpdns.IpInfo

/**
 * Null and empty lists both fail this check.
 */
internal object ListNonEmptyPredicate {
    // 定义 isNonEmpty 方法接收一个 List<IpInfo> 类型的参数
    // 并返回一个布尔值，表示该列表是否非空
    fun isNonEmpty(list: List<IpInfo>?): Boolean {
        // 检查列表是否为 null 或者是否为空
        // 如果列表不为空，则返回 true，否则返回 false
        return !(list == null || list.isEmpty())
    }
}
