package app.trace

/** One traced request: what was asked and when, then its trace id and level and how it ended. */
class TraceSegment(val url: String, val method: String, val host: String?, val startTime: Long) {
    var traceId: String? = null
    var level: String? = null
    var targetIp: String = ""
    var endTime: Long = 0L
    var statusCode: String = ""
    var errorMessage: String = ""

    /**
     * Every value is a string. An unset trace id, level or host gives an empty string, and an
     * unset end time gives 0.
     */
    fun toMap(): Map<String, String> = mapOf(
        "traceId" to (traceId ?: ""), "level" to (level ?: ""), "url" to url, "method" to method, "host" to (host ?: ""),
        "targetIp" to targetIp, "startTime" to "$startTime", "endTime" to "$endTime", "statusCode" to statusCode,
        "errorMessage" to errorMessage,
    )
}
