/*
 * Starts the local config server and seeds it with a file config "greeting" at version 1 and an
 * area-host config "areas" holding two country entries. It then builds a cloud-config instance
 * whose network callback reads a flag that is left false until the build has returned. Once the
 * flag is set, each checkUpdate pulls newer versions from the server, and the registered listener
 * puts them into a queue. The typed Greeting and Areas proxies made by ctrl.create read the
 * current data.
 */
package examples

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.cloudconfig.DomainEntry
import com.heytap.nearx.cloudconfig.RegionSource
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.api.ServiceFilter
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

/**
 * Builds a cloud-config instance against the local config server, receives newer configs and reads
 * them through typed config services, one of them by country code, and prints them.
 */
@RunWith(RobolectricTestRunner::class)
class CloudConfigExample {
    /** The app's config services: the file config "greeting", and the area-host config "areas" by country. */
    interface Greeting {
        fun file(): File?
    }

    interface Areas {
        fun area(@CountryCode code: String?): DomainEntry?
    }

    @Test
    fun run() {
        CloudConfigServer.start().use { server ->
            server.put(CloudConfigServer.Config("greeting", 2, 1, "hello, version 1".toByteArray()))
            server.put(server.domainConfig("areas", 1, DomainEntry("ID", "${server.url}/sea", "SEA"), DomainEntry("CN", "${server.url}/cn", "CN")))
            println("config server at ${server.url}")
            // Read by the network callback. While it is false the instance counts as offline, so
            // building it loads only local configs and fetches nothing.
            val online = AtomicBoolean(false)
            val region = RegionSource()
            val builder = CloudConfigCtrl.Builder()
                .setApiEnv(CloudEnv.TEST)
                .setProductId("example")
                .setNetworkCallback { online.get() }
                .setAreaHost(region)
                .setDefaultConfigs(object : ServiceFilter {
                    // Greeting maps to the config code "greeting", and every other service class
                    // maps to "areas"; each gets -1 as the second value.
                    override fun serviceCode(service: Class<*>) = Pair(if (service == Greeting::class.java) "greeting" else "areas", -1)
                }, Greeting::class.java, Areas::class.java)
            // Built off the main thread, the instance has started (local configs loaded) when build returns.
            val ctrl = Executors.newSingleThreadExecutor().submit<CloudConfigCtrl> { builder.build(RuntimeEnvironment.getApplication()) }.get()
            // Filled from the listener as "id vN" strings. A blocking queue lets the test thread
            // wait for updates that another thread delivers.
            val updates = LinkedBlockingQueue<String>()
            ctrl.stateListener().registerConfigListener(object : ConfigListener {
                override fun onConfigUpdated(type: Int, configId: String, newVersion: Int, path: String) = updates.put("$configId v$newVersion")
            })
            println("started offline, product version ${ctrl.productVersion()}")

            online.set(true)
            val greeting = ctrl.create(Greeting::class.java)
            // The first pass puts nothing new and waits for two updates, because its check is the
            // first one made online and both seeded configs are expected. The second pass puts
            // greeting version 2 and waits for one update.
            for (text in listOf(null, "hello, version 2")) {
                text?.let { server.put(CloudConfigServer.Config("greeting", 2, 2, it.toByteArray())) }
                println("check update: request sent ${ctrl.checkUpdate(true)}")
                // poll gives up after 20 seconds and returns null, so a missing update prints null
                // instead of blocking the test.
                repeat(if (text == null) 2 else 1) { println("received ${updates.poll(20, TimeUnit.SECONDS)}") }
                println("  greeting: ${greeting.file()?.readText()}")
            }
            println("config server for this device's country: ${region.host}")
            val areas = ctrl.create(Areas::class.java)
            // The codes are passed in lower case, while the entries were put as "ID" and "CN".
            // "oc" and "xx" match neither entry, so their results show what the service answers
            // for a country it doesn't list.
            for (code in listOf("id", "oc", "xx")) println("area of $code: ${areas.area(code)}")
        }
    }
}
