package examples

import android.content.Context
import android.net.ConnectivityManager
import apiserver.ApiServer
import app.dns.allnet.AllnetDnsConfig
import app.httpdns.switcher.IpSwitcherCenter
import app.trace.AppTraceConfig
import base.net.common.api.NetRequestHandler
import base.net.common.model.ExtRequestTag
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.tap.AppTraceProvider
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import common.log.core.Logger
import configserver.CloudConfigServer
import dnsserver.HttpDnsServer
import httpdns.core.api.DeviceComponent
import httpdns.dao.EnvVar
import httpdns.dao.HttpDnsConfig
import httpdns.dao.HttpDnsDao
import httpdns.dao.HttpDnsManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A client with HeyCenter and HTTP DNS (on the local DNS server) calls the local API server twice;
 * prints the IPs the host resolved to, the headers sent, the answer and the call statistics. With the
 * IPv6 switcher and the app trace on, the product's configs (local config server) keep the host's
 * IPv4 IPs and sample every request: prints a strategy-filtered lookup and a traced request's segment.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Both loopback addresses are served, one IPv4 and one IPv6, so the "ipv6" config's
        // filtering shows in the lookup below.
        val served = listOf("127.0.0.1", "::1")
        val dnsServer = HttpDnsServer(mapOf("api.example.test" to HttpDnsServer.Entry("unit-a", served)))
        val configServer = CloudConfigServer.start()
        val api = ApiServer()
        // Every answer carries a GSLB command header, which HTTP DNS carries out after each
        // request.
        api.on("/hello") { ApiServer.Answer(body = "hello from the API server", headers = mapOf("TAP-GSLB" to "1,1")) }
        val statConfig = HttpStatConfig(true, object : StatisticCallback {
            override fun recordCustomEvent(context: Context, type: Int, categoryId: String, eventId: String, map: Map<String, String>) =
                println("call statistics ($eventId): $map")
        })
        val center = HeyCenter(context, Logger()).apply {
            regComponent(DeviceComponent::class.java, DeviceComponent(context))
            regComponent(HttpStatHelper::class.java, HttpStatHelper(Logger(), context, statConfig))
            regComponent(StatisticCallback::class.java, statConfig.statisticCaller!!)
        }
        // Offline while the client's config init builds the product's cloud config; its configs come with the check below.
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network is kept so it can be restored once the product's configs are on the
        // server.
        val (connectivity, network) = shadowOf(manager) to manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // The config ids "ipv6" and "trace" given here are the ids put on the config server below.
        val config = HeyConfig(context, "example", CloudEnv.TEST, IPv6Config(true, "ipv6"), AppTraceConfig(true, 0, "trace"))
        val client = OkHttpClient.Builder().heyCenter(center).config(config, IpSwitcherCenter()).eventListener(object : EventListener() {
            override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) =
                println("$domainName resolved to ${inetAddressList.map { it.hostAddress }}")
        }).build()
        // The product's cloud config read next exists only once the config init has finished.
        client.configInit!!.get()
        val updated = LinkedBlockingQueue<String>()
        // The listener goes on before the network is restored and the check is sent, so neither
        // update can arrive unheard.
        AppTraceProvider.get("example", center.logger).cloudConfig!!.apply {
            stateListener().registerConfigListener(object : ConfigListener {
                override fun onConfigUpdated(type: Int, configId: String, newVersion: Int, path: String) = updated.put(configId)
            })
            configServer.put(configServer.databaseConfig("ipv6", 1, listOf("data1", "data2"), listOf("api.example.test", "ipv4")))
            configServer.put(configServer.databaseConfig("trace", 1, listOf("data1"), listOf("100")))
            connectivity.setActiveNetworkInfo(network)
            checkUpdate(true)
        }
        val configs = mutableSetOf<String>()
        // A set, so a repeated update of one config is counted once. A 20 s poll timeout gives
        // null, and the !! then fails the run instead of looping forever.
        while (configs.size < 2) configs.add(updated.poll(20, TimeUnit.SECONDS)!!)
        // HTTP DNS answers lookups after the switcher, which the client attached first.
        val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
        // Waits for the HTTP DNS work queued so far and for the work it queues in turn.
        fun settle() {
            // Repeats while the work just run has queued more, until the queue is empty after the
            // empty task finishes.
            do executor.submit {}.get() while (executor.queue.isNotEmpty())
        }
        // The manager is given the executor, so all the HTTP DNS work it queues can be awaited
        // with settle.
        HttpDnsManager(center, EnvVar(), HttpDnsConfig(true, "cn", "example", "1.0"), AllnetDnsConfig(),
            HttpDnsDao.getInstance(context), context.getSharedPreferences("httpdns", 0), null, executor)
        settle() // the white list is loaded
        repeat(2) { n ->
            println("request ${n + 1}")
            val request = Request.Builder().url("http://api.example.test:${api.port}/hello")
                .tag(ExtRequestTag::class.java, ExtRequestTag(enableCustomizeHeader = true)).build()
            client.newCall(request).execute().use { println("answer ${it.code}: ${it.body!!.string()}") }
            println("headers sent: ${api.requests.last().headers}")
            settle() // the answer's GSLB command, and the refresh it starts, are carried out
        }
        // Looked up after both requests and their settle, so the GSLB refresh has been carried
        // out.
        val lookup = center.lookup("api.example.test", api.port)
        println("lookup of api.example.test (HTTP DNS serves $served, strategy ${lookup.strategy?.value}): code ${lookup.code}, IPs ${lookup.ipList.map { it.ip }}")
        val traced = NetRequest.NetRequestBuilder().url("http://api.example.test:${api.port}/hello").build()
        // The trace headers are read from the last request the API server received, which is this
        // traced one.
        println("traced request: answer ${center.getComponent(NetRequestHandler::class.java)!!.doRequest(traced).code()}, " +
            "trace headers sent: ${listOf("traceId", "level").associateWith { api.requests.last().header(it) }}")
        executor.shutdown()
        configServer.close()
        api.close()
        dnsServer.close()
    }
}
