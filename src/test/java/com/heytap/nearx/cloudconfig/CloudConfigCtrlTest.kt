/*
 * Builds CloudConfigCtrl instances against a local config server and collects their ConfigListener
 * events as strings in one queue. Host adds the bundled data sources and the listener in
 * initialize; build turns each service interface into a config id from its lowercased simple name;
 * await takes the expected events in any order. Instances are kept per product, so each test uses
 * its own product id. The server is closed and the signature key cleared after each test.
 */
package com.heytap.nearx.cloudconfig

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.api.DataSource
import com.heytap.nearx.cloudconfig.api.ExceptionHandler
import com.heytap.nearx.cloudconfig.api.ServiceFilter
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigRequest
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.delay.DelayManager
import com.heytap.nearx.cloudconfig.storage.SpHelper
import com.heytap.nearx.net.HttpClient
import configserver.CloudConfigServer
import configserver.CloudConfigServer.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class CloudConfigCtrlTest {
    /**
     * Marker interfaces whose names become the config ids conf and rows.
     */
    interface Conf
    interface Rows

    /**
     * A fresh server per test, closed in close().
     */
    private val server = CloudConfigServer.start()
    private val events = LinkedBlockingQueue<String>()

    @After
    fun close() {
        server.close()
        TestEnv.signatureKey = null
    }

    /** Bundles [sources] and listens to the configs from the instance's start on. */
    private inner class Host(private vararg val sources: ByteArray) : AreaHost {
        /**
         * Records the thread initialize ran on; the first test expects it is not the main thread.
         */
        var thread: Thread? = null
        override val host get() = server.url

        override fun initialize(cloudConfig: CloudConfigCtrl) {
            thread = Thread.currentThread()
            // Each bundled byte array becomes a DataSource that returns it.
            sources.forEach { bytes -> cloudConfig.addDataSource(object : DataSource { override fun load() = bytes }) }
            cloudConfig.stateListener().registerConfigListener(object : ConfigListener {
                override fun onConfigCached(configList: List<ConfigInfo>) = events.put("cached ${configList.map { it.configId }}")
                override fun onConfigUpdated(type: Int, configId: String, newVersion: Int, path: String) = events.put("updated $configId $newVersion")
                override fun onConfigLoadFailed(type: Int, configId: String, currentStep: Int, throwable: Throwable?) = events.put("failed $configId $currentStep")
            })
        }
    }

    /**
     * The network callback reports online for every check; each service gets version -1 from
     * serviceCode, e.g. Conf becomes ("conf", -1).
     */
    private fun build(productId: String, host: AreaHost, online: Boolean = true, vararg services: Class<*> = arrayOf(Conf::class.java, Rows::class.java),
                      setUp: CloudConfigCtrl.Builder.() -> Unit = {}) = CloudConfigCtrl.Builder()
        .setApiEnv(CloudEnv.TEST).setProductId(productId).setAreaHost(host).setNetworkCallback { online }
        .setDefaultConfigs(object : ServiceFilter {
            override fun serviceCode(service: Class<*>) = Pair(service.simpleName.lowercase(), -1)
        }, *services)
        .apply(setUp)
        .build(RuntimeEnvironment.getApplication())

    /** Waits for all of [expected], in any order, among the listener's events. */
    private fun await(vararg expected: String) {
        val left = expected.toMutableSet()
        // Unexpected events are consumed and ignored; a 20 s gap with nothing left fails with the
        // ids still missing.
        while (left.isNotEmpty()) left.remove(events.poll(20, TimeUnit.SECONDS) ?: fail("still waiting for $left"))
    }

    /**
     * A type 2 provider yields one File whose text is the stored config.
     */
    private fun text(ctrl: CloudConfigCtrl, configId: String) = (ctrl.newProvider(configId, 2)!!.queryEntities(QueryParams()).single() as File).readText()

    @Test
    fun oneStartedInstancePerProduct() {
        val host = Host()
        val ctrl = build("p1", host, services = emptyArray())
        await("cached []")
        assertNotEquals(Looper.getMainLooper().thread, host.thread)
        // A second builder for p1 returns the running instance and only logs the client reset.
        assertSame(ctrl, CloudConfigCtrl.Builder().setApiEnv(CloudEnv.TEST).setProductId("p1").setHttpClient { throw IllegalStateException() }
            .build(RuntimeEnvironment.getApplication()))
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("you have reset httpClient with cloudInstance[p1]") })
        // A blank product id is rejected at build.
        assertThrows(IllegalArgumentException::class.java) { CloudConfigCtrl.Builder().setProductId(" ").build(RuntimeEnvironment.getApplication()) }
    }

    @Test
    fun bundledConfigsAreServedAtStartBeforeAnyRequest() {
        // Offline, so only the bundled gzipped v1 for conf can be cached.
        val ctrl = build("p2", Host(server.signedStream("conf", 1, 2, "v1".toByteArray().gzip())), online = false)
        await("cached [conf]")
        assertEquals("v1", text(ctrl, "conf"))
        // Offline: no request reached the server.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun updateCheckDownloadsNewerConfigsIntoTheStores() {
        // A real SQLite file with one CoreEntity row, whose bytes the server serves as the rows
        // config.
        val seed = File.createTempFile("rows", ".db")
        SQLiteDatabase.openOrCreateDatabase(seed, null).use {
            it.execSQL("CREATE TABLE CoreEntity (_id INTEGER PRIMARY KEY AUTOINCREMENT, data1 TEXT)")
            it.execSQL("INSERT INTO CoreEntity (data1) VALUES ('row')")
        }
        server.put(Config("conf", 2, 2, "v2".toByteArray()))
        server.put(Config("rows", 1, 1, seed.readBytes()))
        // The server's interval parameters are saved under p3-intervalParameter, as asserted
        // below.
        server.partingMinutes = "0,1,2,3,4,5"
        val ctrl = build("p3", Host(server.signedStream("conf", 1, 2, "v1".toByteArray().gzip())))
        await("updated conf 2", "updated rows 1")
        assertEquals("v2", text(ctrl, "conf"))
        assertEquals("row", (ctrl.newProvider("rows", 1)!!.queryEntities(QueryParams()).single() as CoreEntity).data1)
        // conf is asked at its bundled version 1, rows at -1 because nothing is held for it.
        assertEquals(listOf(ConfigRequest("conf", 1), ConfigRequest("rows", -1)), server.requests.single().configRequests)
        assertEquals("p3", server.requests.single().productId)
        assertEquals("0,1,2,3,4,5", SpHelper.getString("p3-intervalParameter"))

        // Within two minutes only a forced check goes out; the server has nothing newer.
        assertFalse(ctrl.checkUpdate(false))
        assertTrue(ctrl.checkUpdate(true))
        // The forced check with nothing newer reports conf failed at step -5.
        await("failed conf -5")
        assertEquals(2, server.requests.size)
    }

    @Test
    fun aCheckThatThrowsLeavesItsConfigsToTheNextCheck() {
        val first = AtomicBoolean(true)
        server.put(Config("conf", 2, 2, "v2".toByteArray()))
        val ctrl = build("p6", Host(), services = arrayOf(Conf::class.java)) {
            // Only the first call throws; later calls go to the default client.
            setHttpClient { if (first.getAndSet(false)) throw IllegalStateException("no route") else HttpClient.defaultClient().execute(it) }
            setExceptionHandler(object : ExceptionHandler {
                override fun onException(msg: String, throwable: Throwable) = events.put("exception $msg")
            })
        }
        // The thrown error reaches the handler with its message, and conf stays unfetched until
        // the forced check gets it.
        await("exception no route")
        assertTrue(ctrl.checkUpdate(true))
        await("updated conf 2")
    }

    @Test
    fun unknownConfigsAndUnverifiedDownloadsStoreNothing() {
        // The key belongs to a different server, so downloads from this server fail verification.
        TestEnv.signatureKey = CloudConfigServer.start().use { it.publicKey }
        server.put(Config("conf", 2, 2, "v2".toByteArray()))
        val ctrl = build("p5", Host())
        // conf fails at step 0 and rows, which this server lacks, at -2.
        await("failed conf 0", "failed rows -2")
        assertEquals(emptyList<Any>(), ctrl.newProvider("conf", 2)!!.queryEntities(QueryParams()))
    }

    @Test
    fun delayParametersScheduleUnforcedChecks() {
        val ctrl = build("p4", Host(), services = emptyArray())
        await("cached []")
        val delay = ctrl.delayManager
        // With these parameters the manager reports decentralized and allowed, with a delay of at
        // most three minutes.
        delay.saveIntervalParams("p4-intervalParameter", "1,10,10,20,3,3")
        assertTrue(delay.isDecentralized() && delay.isRequestAllowed())
        assertTrue(delay.getRequestDelay() in 0..3 * 60_000L)
        // A fresh manager loading the same keys sees the saved parameters.
        assertTrue(DelayManager(ctrl).apply { loadIntervalParams(false, "p4-intervalParameter", "p4-lastCheckUpdateTime") }.isDecentralized())

        // An unforced update returns false and schedules a delayed task instead of sending a
        // request.
        assertFalse(ctrl.forceUpdate(false))
        assertTrue(ctrl.delayTaskScheduled.get())
        assertTrue(server.requests.isEmpty())

        // A last check time of now disallows requests.
        delay.saveLastCheckUpdateTime("p4-lastCheckUpdateTime", System.currentTimeMillis())
        assertFalse(delay.isRequestAllowed())
        // Two values are not enough to count as decentralized.
        delay.saveIntervalParams("p4-intervalParameter", "1,2")
        assertFalse(delay.isDecentralized())
    }
}
