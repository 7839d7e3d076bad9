// Stand-in for the forked HTTP client com.heytap.nearx.okhttp3 (which can't be had): its URLs,
// requests, responses, bodies and interceptor chain, with the members the network SDK calls.
// Headers are OkHttp's (com.squareup.okhttp3), which also makes the exchange (see Call.kt).
package com.heytap.nearx.okhttp3

import okhttp3.HttpUrl.Companion.toHttpUrl
import okio.BufferedSink
import okio.BufferedSource
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

typealias Headers = okhttp3.Headers

class HttpUrl internal constructor(internal val url: okhttp3.HttpUrl) {
    fun scheme(): String = url.scheme

    fun host(): String = url.host

    fun port(): Int = url.port

    fun encodedPath(): String = url.encodedPath

    fun resolve(link: String): HttpUrl? = url.resolve(link)?.let(::HttpUrl)

    override fun toString(): String = url.toString()
}

fun interface Interceptor {
    fun intercept(chain: Chain): Response

    interface Chain {
        fun request(): Request

        fun proceed(request: Request): Response
    }
}

/**
 * An HTTP request. Its tags are shared with every request built from it (newBuilder), so a tag put
 * on one later is seen by all of them.
 */
class Request private constructor(
    val url: HttpUrl,
    private val method: String,
    private val headers: Headers,
    private val body: RequestBody?,
    private val tags: MutableMap<Class<*>, Any>,
) {
    fun url(): HttpUrl = url

    fun method(): String = method

    fun headers(): Headers = headers

    fun header(name: String): String? = headers[name]

    fun body(): RequestBody? = body

    fun <T> tag(type: Class<T>): T? = type.cast(tags[type])

    fun <T : Any> tag(type: Class<in T>, value: T) {
        tags[type] = value
    }

    /** The network the request is bound to; this stand-in binds none. */
    fun networkType(): String = "default"

    fun newBuilder(): Builder = Builder(this)

    class Builder() {
        private var url: HttpUrl? = null
        private var method = "GET"
        private var headers = okhttp3.Headers.Builder()
        private var body: RequestBody? = null
        private var tags: MutableMap<Class<*>, Any> = ConcurrentHashMap()

        internal constructor(request: Request) : this() {
            url = request.url
            method = request.method
            headers = request.headers.newBuilder()
            body = request.body
            tags = request.tags
        }

        fun url(url: String) = apply { this.url = HttpUrl(url.toHttpUrl()) }

        fun url(url: HttpUrl) = apply { this.url = url }

        fun header(name: String, value: String) = apply { headers[name] = value }

        fun removeHeader(name: String) = apply { headers.removeAll(name) }

        // Any method and body pair is accepted unchecked, unlike OkHttp, which throws when GET or
        // HEAD is given a body or POST, PUT or PATCH is given none.
        fun method(method: String, body: RequestBody?) = apply {
            this.method = method
            this.body = body
        }

        fun post(body: RequestBody) = method("POST", body)

        fun <T : Any> tag(type: Class<in T>, value: T) = apply { tags[type] = value }

        fun build() = Request(checkNotNull(url) { "url == null" }, method, headers.build(), body, tags)
    }
}

abstract class RequestBody {
    abstract fun contentType(): String?

    open fun contentLength(): Long = -1

    abstract fun writeTo(sink: BufferedSink)

    companion object {
        fun create(content: ByteArray, contentType: String?): RequestBody = object : RequestBody() {
            override fun contentType() = contentType

            override fun contentLength() = content.size.toLong()

            override fun writeTo(sink: BufferedSink) {
                sink.write(content)
            }
        }
    }
}

abstract class ResponseBody : Closeable {
    abstract fun contentType(): String?

    abstract fun contentLength(): Long

    abstract fun source(): BufferedSource

    fun bytes(): ByteArray = use { source().readByteArray() }

    /**
     * This always decodes as UTF-8 and ignores any charset in contentType(), unlike OkHttp, which
     * uses a byte-order mark or the content type's charset before it falls back to UTF-8.
     */
    fun string(): String = String(bytes(), Charsets.UTF_8)

    override fun close() = source().close()
}

class Response private constructor(builder: Builder) : Closeable {
    private val request = checkNotNull(builder.request) { "request == null" }
    val code = builder.code
    val message = builder.message
    private val headers = builder.headers.build()
    val body: ResponseBody? = builder.body

    fun request(): Request = request

    fun code(): Int = code

    fun message(): String = message

    fun headers(): Headers = headers

    fun header(name: String): String? = headers[name]

    fun body(): ResponseBody? = body

    fun newBuilder(): Builder = Builder(this)

    override fun close() {
        body?.close()
    }

    class Builder() {
        internal var request: Request? = null
        internal var code = -1
        internal var message = ""
        internal var headers = okhttp3.Headers.Builder()
        internal var body: ResponseBody? = null

        internal constructor(response: Response) : this() {
            request = response.request
            code = response.code
            message = response.message
            headers = response.headers.newBuilder()
            body = response.body
        }

        fun request(request: Request) = apply { this.request = request }

        fun code(code: Int) = apply { this.code = code }

        fun message(message: String) = apply { this.message = message }

        fun headers(headers: Headers) = apply { this.headers = headers.newBuilder() }

        fun header(name: String, value: String) = apply { headers[name] = value }

        fun removeHeader(name: String) = apply { headers.removeAll(name) }

        fun body(body: ResponseBody?) = apply { this.body = body }

        /**
         * Only a missing request is rejected, so a response whose code is left at -1 still builds;
         * OkHttp's builder throws for a negative code.
         */
        fun build() = Response(this)
    }
}
