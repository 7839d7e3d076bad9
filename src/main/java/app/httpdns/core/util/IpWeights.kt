package app.httpdns.core.util

import okhttp3.httpdns.IpInfo
import kotlin.random.Random

/**
 * Reorders the list in place by weighted draws: each place goes to one of the IPs left, with a
 * chance of its [weight] (by its ip) over the weights left; once only IPs of weight 0 are left they
 * follow in their order.
 */
fun MutableList<IpInfo>.shuffleByWeight(weight: (String) -> Int) {
    val left = toMutableList()
    clear()
    while (left.isNotEmpty()) {
        // Negative weights count as 0.
        val weights = left.map { weight(it.ip).coerceAtLeast(0) }
        // Only weight-0 IPs are left, and addAll below keeps them in their order.
        if (weights.sum() == 0) break
        var draw = Random.nextInt(weights.sum())
        // Each weight is taken off the draw, and the first to push it below 0 wins. With weights 3
        // and 1, draws 0 to 2 pick the first IP.
        add(left.removeAt(weights.indexOfFirst { draw -= it; draw < 0 }))
    }
    addAll(left)
}
