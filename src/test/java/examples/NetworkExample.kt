package examples

import android.content.Context
import apiserver.ApiServer
import app.dns.allnet.AllnetDnsConfig
import base.net.common.model.ExtRequestTag
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import common.log.core.Logger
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
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * A client with HeyCenter and HTTP DNS (on the local DNS server) calls the local API server twice;
 * prints the IPs the host resolved to, the headers sent, the answer and the call statistics.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val dnsServer = HttpDnsServer(mapOf("api.example.test" to HttpDnsServer.Entry("unit-a", listOf("127.0.0.1"))))
        val api = ApiServer()
        api.on("/hello") { ApiServer.Answer(body = "hello from the API server", headers = mapOf("TAP-GSLB" to "1,1")) }
        val statConfig = HttpStatConfig(true, object : StatisticCallback {
            override fun recordCustomEvent(context: Context, type: Int, categoryId: String, eventId: String, map: Map<String, String>) =
                println("call statistics ($eventId): $map")
        })
        val center = HeyCenter(context, Logger()).apply {
            regComponent(DeviceComponent::class.java, DeviceComponent(context))
            regComponent(HttpStatHelper::class.java, HttpStatHelper(Logger(), context, statConfig))
        }
        val executor = Executors.newSingleThreadExecutor()
        HttpDnsManager(center, EnvVar(), HttpDnsConfig(true, "cn", "example", "1.0"), AllnetDnsConfig(),
            HttpDnsDao.getInstance(context), context.getSharedPreferences("httpdns", 0), null, executor)
        executor.submit {}.get() // the white list is loaded
        val client = OkHttpClient.Builder().heyCenter(center).eventListener(object : EventListener() {
            override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) =
                println("$domainName resolved to ${inetAddressList.map { it.hostAddress }}")
        }).build()
        repeat(2) { n ->
            println("request ${n + 1}")
            val request = Request.Builder().url("http://api.example.test:${api.port}/hello")
                .tag(ExtRequestTag::class.java, ExtRequestTag(enableCustomizeHeader = true)).build()
            client.newCall(request).execute().use { println("answer ${it.code}: ${it.body!!.string()}") }
            println("headers sent: ${api.requests.last().headers}")
            executor.submit {}.get() // the answer's GSLB command is carried out
        }
        executor.shutdown()
        api.close()
        dnsServer.close()
    }
}
