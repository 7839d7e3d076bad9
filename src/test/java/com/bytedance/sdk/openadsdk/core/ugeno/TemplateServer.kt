package com.bytedance.sdk.openadsdk.core.ugeno

import com.bytedance.sdk.openadsdk.core.ugeno.loader.TemplateLoader
import com.bytedance.sdk.openadsdk.core.ugeno.request.TemplateRequest
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Serves the templates shipped under /ugeno on the classpath from 127.0.0.1; unknown names get 404. */
class TemplateServer : AutoCloseable {
    /**
     * Port 0 takes any free port; info reads back the bound port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = TemplateServer::class.java.getResourceAsStream(exchange.requestURI.path)?.readBytes()
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    fun info(name: String) = JSONObject().put("url", "http://127.0.0.1:${server.address.port}/ugeno/$name.json")

    /** Loads a template through TemplateLoader and waits for it, so later loads of [id] come from its cache. */
    fun load(id: String, name: String): JSONObject? {
        val latch = CountDownLatch(1)
        var result: JSONObject? = null
        // The cache key is the id, so a later load of the same id hits the cache.
        val request = TemplateRequest().apply { setTemplateId(id); setTemplateInfo(info(name)); setCacheKey(id) }
        TemplateLoader.load(request) { result = it; latch.countDown() }
        // Waits at most 10 s; the result stays null on timeout or when the loader returns null.
        latch.await(10, TimeUnit.SECONDS)
        return result
    }

    override fun close() = server.stop(0)
}
