/*
 * Stand-in for the cloud-config server: an HTTP server on 127.0.0.1 (ephemeral port) that answers
 * update checks ("...checkUpdate?body=<base64url(gzip(proto CheckUpdateConfigRequest))>", header
 * cloud_conf_product_id) from the configs it is given, with a gzip proto CheckUpdateConfigResponse,
 * and serves each config's signed stream at "/download/<id>/<version>". It signs with an EC key of
 * its own; start() publishes its URL and public key in the TestEnv settings' system properties
 * (cloudconfig.url, cloudconfig.signatureKey). Examples and tests start it and close it.
 * [databaseConfig] and [domainConfig] make database configs, such as the area-host config whose
 * hosts the caller points at this server.
 */
package configserver

import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.DomainEntry
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.gunzip
import com.heytap.nearx.cloudconfig.bean.gzip
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CloudConfigServer private constructor(private val server: HttpServer) : Closeable {

    /** One config as the server holds it: type 1 database, 2 file, 3 zip; networkType 1: Wi-Fi only. */
    class Config(val id: String, val type: Int, val version: Int, val content: ByteArray, val networkType: Int = 0)

    private val configs = ConcurrentHashMap<String, Config>()

    /** The product's config version: raised by each config put. */
    @Volatile
    var productVersion = 0
        private set

    /** The "parting-product-minutes" header sent with each answer, if set. */
    @Volatile
    var partingMinutes: String? = null

    /** The update checks received. */
    val requests = CopyOnWriteArrayList<CheckUpdateConfigRequest>()

    val keys: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    @OptIn(ExperimentalStdlibApi::class)
    val publicKey: String = keys.public.encoded.toHexString()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun put(config: Config) {
        configs[config.id] = config
        productVersion++
    }

    /** A database config (type 1): table CoreEntity with the text [columns] (of data1..data20) and [rows]. */
    fun databaseConfig(id: String, version: Int, columns: List<String>, vararg rows: List<String>): Config {
        val file = File.createTempFile(id, ".db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE CoreEntity (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${columns.joinToString { "$it TEXT" }})")
            val insert = "INSERT INTO CoreEntity (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})"
            rows.forEach { db.execSQL(insert, it.toTypedArray()) }
        }
        return Config(id, 1, version, file.readBytes().also { file.delete() })
    }

    /** The area-host (domain) config: a row per entry, data1 host, data2 country code, data3 area, data4 tag. */
    fun domainConfig(id: String, version: Int, vararg entries: DomainEntry) = databaseConfig(id, version, listOf("data1", "data2", "data3", "data4"),
        *entries.map { listOf(it.host, it.countryCode ?: "", it.area, it.tag) }.toTypedArray())

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val productId = exchange.requestHeaders.getFirst("cloud_conf_product_id")
        when {
            path.endsWith("checkUpdate") && productId != null -> {
                val body = exchange.requestURI.rawQuery.split("&").first { it.startsWith("body=") }.substringAfter("=")
                val request = CheckUpdateConfigRequest.ADAPTER.decode(Base64.getUrlDecoder().decode(URLDecoder.decode(body, "UTF-8")).gunzip())
                requests.add(request)
                val items = request.configRequests.map { asked ->
                    val config = configs[asked.configId]
                    if (config == null) ConfigItem(asked.configId, 0, -2)
                    else ConfigItem(config.id, config.type, config.version, "$url/download/${config.id}/${config.version}", config.networkType, config.version)
                }
                partingMinutes?.let { exchange.responseHeaders.add("parting-product-minutes", it) }
                respond(exchange, 200, CheckUpdateConfigResponse.ADAPTER.encode(CheckUpdateConfigResponse(200, productVersion, items)).gzip())
            }
            path.startsWith("/download/") -> {
                val (id, version) = path.removePrefix("/download/").split("/")
                val config = configs[id]?.takeIf { it.version.toString() == version }
                if (config == null) respond(exchange, 404, ByteArray(0))
                else respond(exchange, 200, signedStream(config.id, config.version, config.type, config.content.gzip()))
            }
            else -> respond(exchange, 400, ByteArray(0))
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** The stream of a config, signed with this server's key (see the companion's [signedStream]). */
    fun signedStream(configId: String, version: Int, type: Int, payload: ByteArray) = signedStream(keys, configId, version, type, payload)

    override fun close() {
        server.stop(0)
    }

    companion object {
        /**
         * A config stream: two shorts, the length from tag length to signature's end, tag length, tag
         * (config id), version, type, the EC signature of [signed] (the payload unless told), payload.
         */
        fun signedStream(keys: KeyPair, configId: String, version: Int, type: Int, payload: ByteArray, signed: ByteArray = payload): ByteArray {
            val signature = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(signed); sign() }
            val tag = configId.toByteArray()
            val out = ByteArrayOutputStream()
            DataOutputStream(out).run {
                writeShort(1); writeShort(1)
                writeInt(2 + tag.size + 4 + 1 + signature.size)
                writeShort(tag.size); write(tag); writeInt(version); writeByte(type); write(signature); write(payload)
            }
            return out.toByteArray()
        }

        fun start(): CloudConfigServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = CloudConfigServer(http)
            http.createContext("/") { exchange ->
                try {
                    server.handle(exchange)
                } catch (e: Exception) {
                    server.respond(exchange, 500, e.toString().toByteArray())
                }
            }
            http.start()
            System.setProperty("cloudconfig.url", server.url)
            System.setProperty("cloudconfig.signatureKey", server.publicKey)
            return server
        }
    }
}
