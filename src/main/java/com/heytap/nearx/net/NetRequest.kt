package com.heytap.nearx.net

/** A GET request: URL, headers (an interceptor may add to them) and timeouts in milliseconds (negative: the client's default). */
class NetRequest private constructor(
    private val url: String,
    val headers: MutableMap<String, String>,
    val connectTimeout: Int,
    val readTimeout: Int,
    val writeTimeout: Int
) {
    fun url(): String = url

    class NetRequestBuilder {
        private var url = ""
        private val headers = LinkedHashMap<String, String>()
        /**
         * Connect, read, write; -1 leaves each to the client's default.
         */
        private var timeouts = intArrayOf(-1, -1, -1)

        fun url(url: String) = apply { this.url = url }

        /**
         * A repeated key replaces the earlier value.
         */
        fun addHeader(key: String, value: String) = apply { headers[key] = value }

        fun setTimeout(connect: Int, read: Int, write: Int) = apply { timeouts = intArrayOf(connect, read, write) }

        /**
         * The headers are copied, so later builder calls never change a built request.
         */
        fun build() = NetRequest(url, LinkedHashMap(headers), timeouts[0], timeouts[1], timeouts[2])
    }
}
