/*
 * Runs a cloud config controller end to end against a local config server, then queries configs
 * through typed service interfaces that the controller creates. Each test builds a controller
 * offline on a worker thread. It pushes a config to the server, sets the shared online flag and
 * forces an update check. Update callbacks go into a shared queue as "id version" strings, and
 * update() waits on that queue, so a config is queried only after the controller reported it. The
 * area tests change the device region through a system property and the locale, then check which
 * host and which domain entries the controller picks.
 */
package com.heytap.nearx.cloudconfig

import android.net.Uri
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.api.AreaCode
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.api.ServiceFilter
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.observable.Observable
import configserver.CloudConfigServer
import configserver.CloudConfigServer.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class ConfigServicesTest {
    /**
     * Maps a stored row by field index. In rows() the columns data1, data2 and data20 fill name,
     * count and last, so index 20 reads data20 even though no data3 to data19 exist.
     */
    class Row {
        @FieldIndex(1) var name = ""
        @FieldIndex(2) var count = 0
        @FieldIndex(20) var last = ""
    }

    /**
     * In the first test, first() yields the first stored row, all() yields every row in insert
     * order, and watch() yields an Observable that hands the current rows to a later subscriber.
     */
    interface Rows {
        fun first(): Row?
        fun all(): List<Row>
        fun watch(): Observable<List<Row>>
    }

    /**
     * The tests pass lower-case codes such as "id" and get the entry stored under the upper-case
     * country code; watch(null) follows the region property instead.
     */
    interface Areas {
        fun area(@CountryCode code: String?): DomainEntry?
        fun areas(@CountryCode code: String?): List<DomainEntry>
        fun watch(@CountryCode code: String?): Observable<DomainEntry>
    }

    companion object {
        /**
         * Runs when the class initializes, before any test instance exists, so the properties are
         * in place before the first controller is built.
         */
        init {
            // The areas' own servers, read once when DynamicAreaHost loads; only compared here, never asked.
            System.setProperty("cloudconfig.url.cn", "http://localhost/cn-area")
            System.setProperty("cloudconfig.url.sea", "http://localhost/sea-area")
        }
    }

    /**
     * JUnit creates one instance per test method, so each test gets its own server; close() stops
     * it.
     */
    private val server = CloudConfigServer.start()
    /**
     * Read by every controller's network callback, so a build stays offline until a test sets
     * this; update() turns it on before checking.
     */
    private val online = AtomicBoolean(false)
    /**
     * Shared by every controller built in this instance; update() polls one entry per call, so
     * expected updates must be taken in the order they arrive.
     */
    private val updates = LinkedBlockingQueue<String>()

    @After
    fun close() {
        server.close()
        // Clears the bundled resource directory that the domain test points at, so no later test
        // loads its files.
        TestEnv.resourceDir = null
    }

    /** Builds offline and off the main thread, so the instance has started when this returns. */
    private fun build(productId: String, env: CloudEnv, host: AreaHost?, service: Class<*>, configId: String): CloudConfigCtrl {
        val builder = CloudConfigCtrl.Builder().setApiEnv(env).setProductId(productId).setNetworkCallback { online.get() }
            .setDefaultConfigs(object : ServiceFilter {
                // Maps every service class to configId with version -1; configInfo() returns this
                // same pair, as the first test checks.
                override fun serviceCode(service: Class<*>) = configId to -1
            }, service)
        host?.let { builder.setAreaHost(it) }
        // get() blocks until build() has returned on the worker thread, and the executor is shut
        // down right after.
        val ctrl = Executors.newSingleThreadExecutor().run { submit<CloudConfigCtrl> { builder.build(RuntimeEnvironment.getApplication()) }.get().also { shutdown() } }
        ctrl.stateListener().registerConfigListener(object : ConfigListener {
            // Each report takes the form "configId newVersion", the form update() compares
            // against.
            override fun onConfigUpdated(type: Int, configId: String, newVersion: Int, path: String) = updates.put("$configId $newVersion")
        })
        return ctrl
    }

    private fun update(ctrl: CloudConfigCtrl, config: Config) {
        server.put(config)
        online.set(true)
        // checkUpdate(true) must return true. The poll then waits up to 20 s for this id and
        // version; on timeout it yields null and the assertion fails.
        assertTrue(ctrl.checkUpdate(true))
        assertEquals("${config.id} ${config.version}", updates.poll(20, TimeUnit.SECONDS))
    }

    /**
     * One row per name: row i holds the name, i as text, and the name with "!" appended. For
     * example, rows(1, "a", "b") gives ("a", "0", "a!") and ("b", "1", "b!").
     */
    private fun rows(version: Int, vararg names: String) =
        server.databaseConfig("rows", version, listOf("data1", "data2", "data20"), *names.mapIndexed { i, name -> listOf(name, "$i", "$name!") }.toTypedArray())

    @Test
    fun typedServicesQueryTheStoredConfig() {
        val ctrl = build("s1", CloudEnv.TEST, null, Rows::class.java, "rows")
        assertEquals("rows" to -1, ctrl.configInfo(Rows::class.java))
        update(ctrl, rows(1, "a", "b"))
        val rows = ctrl.create(Rows::class.java)
        assertEquals(listOf("a 0 a!", "b 1 b!"), rows.all().map { "${it.name} ${it.count} ${it.last}" })
        assertEquals("a", rows.first()!!.name)
        // The Observable is taken before version 2 arrives; subscribing after the update still
        // delivers version 2's rows.
        val watched = rows.watch()

        update(ctrl, rows(2, "c"))
        assertEquals("c", rows.first()!!.name)
        var seen: List<Row>? = null
        watched.subscribe { seen = it }
        assertEquals(listOf("c"), seen!!.map { it.name })
    }

    @Test
    fun areaHostFollowsTheCountry() {
        val region = RegionSource()
        build("s2", CloudEnv.RELEASE, region, Areas::class.java, "areas")
        // Offline, with no region set, the source has no host.
        assertEquals("", region.host)
        online.set(true)
        // Neither "<base>-oc" nor "<base>-id" resolves, so each code falls back to its area's server.
        ShadowSystemProperties.override("persist.sys.oplus.region", "oc")
        assertEquals(AreaCode.CN.host(), region.host)
        ShadowSystemProperties.override("persist.sys.oplus.region", "id")
        assertEquals(AreaCode.SEA.host(), region.host)
        ShadowSystemProperties.override("persist.sys.oplus.region", "")
        // With the region property cleared, the locale's country decides.
        RuntimeEnvironment.setQualifiers("zh-rCN")
        assertEquals(AreaCode.CN.host(), region.host)
    }

    @Test
    fun countryCodeParameterQueriesTheAreaEntries() {
        val sea = DomainEntry("ID", "${server.url}/sea", "SEA")
        val bundled = server.domainConfig("areas", 1, sea, DomainEntry("CN", "${server.url}/cn", "CN"), DomainEntry("TH", "", "SEA"))
        val dir = Files.createTempDirectory("hardcode").toFile()
        val baseHost = Uri.parse(server.url).host!!
        // A signed, gzipped copy of the domain config, named after the server's host, lets the
        // controller read area entries without going online.
        File(dir, "hardcode_$baseHost").writeBytes(server.signedStream(bundled.id, 1, 1, bundled.content.gzip()))
        TestEnv.resourceDir = dir.path
        val areas = build("s3", CloudEnv.TEST, RegionSource(), Areas::class.java, "areas").create(Areas::class.java)

        // The bundled entry comes back with state 1 and every other field as written.
        assertEquals(sea.copy(state = 1), areas.area("id"))
        assertEquals("CN", areas.area("oc")!!.countryCode)
        ShadowSystemProperties.override("persist.sys.oplus.region", "oc")
        var watched: DomainEntry? = null
        areas.watch(null).subscribe { watched = it }
        assertEquals("CN", watched!!.countryCode)
        // An entry without a host stays as it came when no fallback domain is found.
        assertEquals(listOf(DomainEntry("TH", "", "SEA", 1)), areas.areas("th"))

        // None found: offline no fallback is tried; online "<first label of the area host>-xx" does not resolve.
        assertNull(areas.area("xx"))
        online.set(true)
        assertEquals(emptyList<DomainEntry>(), areas.areas("xx"))
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("${baseHost.substringBefore('.')}-xx.") })
    }
}
