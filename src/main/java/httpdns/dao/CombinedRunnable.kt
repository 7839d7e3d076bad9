package httpdns.dao

/**
 * Runs the two actions one after the other.
 */
internal class CombinedRunnable(
    private val first: () -> Unit,
    private val second: () -> Unit,
) : Runnable {
    override fun run() {
        // If the first action throws, the second never runs.
        first.invoke()
        second.invoke()
    }
}
