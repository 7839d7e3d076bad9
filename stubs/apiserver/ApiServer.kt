// Stand-in for the app's own API server that the HTTP client's examples and tests call: an HTTP
// server on 127.0.0.1 at an ephemeral port. Each path answers as the caller sets it (status,
// headers, body, from the request received), and every request is kept.
package apiserver

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer : Closeable {
    class Received(val method: String, val path: String, val headers: Map<String, String>, val body: String) {
        fun header(name: String): String? = headers[name]
    }

    class Answer(val status: Int = 200, val body: String = "", val headers: Map<String, String> = emptyMap())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val answers = ConcurrentHashMap<String, (Received) -> Answer>()
    val requests = CopyOnWriteArrayList<Received>()
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val headers = sortedMapOf<String, String>(String.CASE_INSENSITIVE_ORDER)
            exchange.requestHeaders.forEach { (name, values) -> headers[name] = values.joinToString(",") }
            val received = Received(exchange.requestMethod, exchange.requestURI.path, headers, exchange.requestBody.readBytes().decodeToString())
            requests.add(received)
            val answer = answers[received.path]?.invoke(received) ?: Answer(404)
            answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val body = answer.body.toByteArray()
            exchange.sendResponseHeaders(answer.status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** How [path] answers from now on. */
    fun on(path: String, answer: (Received) -> Answer) {
        answers[path] = answer
    }

    override fun close() = server.stop(0)
}
