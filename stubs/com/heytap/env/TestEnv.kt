// Stands in for the maker's test-environment settings library: the cloud config's server address,
// signature key and bundled resources come from the caller or from system properties, never a real host.
package com.heytap.env

import java.io.File
import java.io.InputStream

object TestEnv {
    /** Base URL of the cloud config server; else the system property "cloudconfig.url". */
    @Volatile
    var url: String? = null

    /** Hex of the X.509-encoded EC public key of the config streams; else "cloudconfig.signatureKey". */
    @Volatile
    var signatureKey: String? = null

    /** Folder of the bundled config resources; else "cloudconfig.resources", else the class path. */
    @Volatile
    var resourceDir: String? = null

    fun cloudConfigUrl(): String = setting(url, "cloudconfig.url")

    fun cloudConfigSignatureKey(): String = setting(signatureKey, "cloudconfig.signatureKey")

    fun cloudConfigResource(name: String): InputStream? {
        val dir = resourceDir ?: System.getProperty("cloudconfig.resources")
        if (dir != null) return File(dir, name).takeIf { it.isFile }?.inputStream()
        return TestEnv::class.java.classLoader?.getResourceAsStream(name)
    }

    private fun setting(value: String?, property: String): String =
        value ?: System.getProperty(property)
        ?: throw IllegalStateException("TestEnv: set it from the caller or with -D$property")
}
