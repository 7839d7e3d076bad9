/*
 * Holds the tracing switch and its configuration id and code; only the id is fixed.
 */
package app.trace

data class AppTraceConfig @JvmOverloads constructor(
    var enableTrace: Boolean,
    val traceConfigId: Long = 0L,
    var traceConfigCode: String = ""
)
