/*
 * Lists the three backend environments: TEST and DEV count as test environments, and every value
 * builds its checkUpdate URL from the same TestEnv base URL.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.env.TestEnv

/**
 *
 * 平台环境类型
 */
enum class CloudEnv {
    RELEASE,
    TEST,
    DEV;
    /**
     * 获取各个环境下,使用的配置更新服务器域名
     *
     * @return 配置更新服务器域名
     */
    val checkUpdateUrl: String
        get() = TestEnv.cloudConfigUrl() + "/v2/checkUpdate"

    /**
     * 判断是否为测试环境(包含[TEST]和[DEV]）.
     *
     * @return 测试环境返回true，否则为false
     */
    val isTestEnv: Boolean
        get() {
            return when (this) {
                DEV, TEST -> true
                else -> false
            }
        }
}
