package examples

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.api.ServiceFilter
import com.heytap.nearx.cloudconfig.bean.QueryParams
import configserver.CloudConfigServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Builds a cloud-config instance against the local config server, receives newer configs and prints them. */
@RunWith(RobolectricTestRunner::class)
class CloudConfigExample {
    /** The app's config service: it reads the file config "greeting". */
    interface Greeting

    @Test
    fun run() {
        CloudConfigServer.start().use { server ->
            server.put(CloudConfigServer.Config("greeting", 2, 1, "hello, version 1".toByteArray()))
            println("config server at ${server.url}")
            val online = AtomicBoolean(false)
            val builder = CloudConfigCtrl.Builder()
                .setApiEnv(CloudEnv.TEST)
                .setProductId("example")
                .setNetworkCallback { online.get() }
                .setDefaultConfigs(object : ServiceFilter {
                    override fun serviceCode(service: Class<*>) = Pair("greeting", -1)
                }, Greeting::class.java)
            // Built off the main thread, the instance has started (local configs loaded) when build returns.
            val ctrl = Executors.newSingleThreadExecutor().submit<CloudConfigCtrl> { builder.build(RuntimeEnvironment.getApplication()) }.get()
            val updates = LinkedBlockingQueue<String>()
            ctrl.stateListener().registerConfigListener(object : ConfigListener {
                override fun onConfigUpdated(type: Int, configId: String, newVersion: Int, path: String) = updates.put("$configId v$newVersion")
            })
            println("started offline, product version ${ctrl.productVersion()}")

            online.set(true)
            for (text in listOf(null, "hello, version 2")) {
                text?.let { server.put(CloudConfigServer.Config("greeting", 2, 2, it.toByteArray())) }
                println("check update: request sent ${ctrl.checkUpdate(true)}")
                println("received ${updates.poll(20, TimeUnit.SECONDS)}")
                val file = ctrl.newProvider("greeting", 2)!!.queryEntities(QueryParams()).single() as File
                println("  greeting: ${file.readText()}")
            }
        }
    }
}
