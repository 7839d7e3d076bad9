package common.net.base.plugin

import common.net.base.HttpEvent

/**
 * Told of each step of each HTTP call; [obj] holds the step's values (addresses, byte counts, ...).
 */
interface EventPlugin {
    /**
     * How many values obj holds, and what they mean, depend on event; it may be empty.
     */
    fun onEvent(event: HttpEvent, call: HttpCall, vararg obj: Any)
}
