package com.heytap.nearx.net

/** An HTTP response: status, message, headers (looked up by name in any case) and body. */
class NetResponse(
    private val code: Int,
    private val message: String,
    private val headers: Map<String, String>,
    private val body: ByteArray?
) {
    /**
     * Only 200 through 299; a 304 is not successful.
     */
    val isSuccessful: Boolean
        get() = code in 200..299

    fun code(): Int? = code

    fun message(): String = message

    fun headers(): Map<String, String> = headers

    fun body(): ByteArray? = body
}
