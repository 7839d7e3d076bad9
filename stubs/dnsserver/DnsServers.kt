// Stand-ins for the network SDK's DNS servers, on 127.0.0.1 at an ephemeral port, answering from the
// host tables they are given. Each publishes its base URL in the system property EnvVar reads
// ("httpdns.server", "allnetdns.server") while it runs; tests and examples start and close them.
package dnsserver

import app.dns.common.util.Signer
import com.heytap.httpdns.serverHost.ServerApi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import httpdns.dao.EnvVar
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

abstract class LocalDnsServer(private val property: String) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val counts = ConcurrentHashMap<String, AtomicInteger>()

    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            counts.getOrPut(exchange.requestURI.path + " " + params["dn"].orEmpty()) { AtomicInteger() }.incrementAndGet()
            val body = answer(exchange, params).toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty(property, baseUrl)
    }

    /** How many requests to [path] asked for host [dn] (or for no host). */
    fun requests(path: String, dn: String = ""): Int = counts["$path $dn"]?.get() ?: 0

    protected abstract fun answer(exchange: HttpExchange, params: Map<String, String>): String

    override fun close() {
        server.stop(0)
        System.clearProperty(property)
    }
}

/**
 * The HTTP DNS server: a host's unit set and IP list (first line the unit set, then one
 * "ip,ttl,weight,port,unit set" line per IP; empty for an unknown host), the white list (the
 * table's hosts) and the server hosts (itself).
 */
class HttpDnsServer(private val hosts: Map<String, Entry>) : LocalDnsServer(EnvVar.HTTP_DNS_SERVER) {

    class Entry(val unitSet: String, val ips: List<String>, val ttl: Long = 600)

    override fun answer(exchange: HttpExchange, params: Map<String, String>): String = when (exchange.requestURI.path) {
        ServerApi.ServerHostList.path() -> baseUrl + "\n"
        ServerApi.WhiteList.path() -> hosts.keys.joinToString("\n")
        ServerApi.DnUnitSet.path() -> hosts[params["dn"]]?.let { entry ->
            entry.unitSet + "\n" + entry.ips.joinToString("") { "$it,${entry.ttl},1,0,${entry.unitSet}\n" }
        } ?: ""
        else -> ""
    }
}

/**
 * The all-net DNS server: checks the request's signature as Signer makes it with the app's
 * secret, then answers JSON: ret 200 with the host's IPs and ttl, 404 for an unknown host, 403 for
 * a wrong app id or signature. [lastUri] is the last "uri" parameter it was sent.
 */
class AllnetDnsServer(
    private val appId: String,
    private val appSecret: String,
    private val hosts: Map<String, List<String>>,
    private val ttl: Int = 600,
) : LocalDnsServer(EnvVar.ALLNET_DNS_SERVER) {

    @Volatile
    var lastUri: String? = null

    override fun answer(exchange: HttpExchange, params: Map<String, String>): String {
        val dn = params["dn"].orEmpty()
        lastUri = params["uri"]
        val signed = Signer.sign("appId=$appId&appSecret=$appSecret&dn=$dn&ts=${params["ts"]}")
        val json = JSONObject().put("version", 1)
        val ips = hosts[dn]
        when {
            params["appId"] != appId || params["sign"] != signed -> json.put("ret", 403).put("errmsg", "bad signature")
            ips == null -> json.put("ret", 404).put("errmsg", "unknown host")
            else -> json.put("ret", 200).put("result", JSONObject().put("ttl", ttl).put("ip", ips.joinToString(",")))
        }
        return json.toString()
    }
}
