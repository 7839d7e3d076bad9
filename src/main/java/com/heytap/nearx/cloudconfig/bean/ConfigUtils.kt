package com.heytap.nearx.cloudconfig.bean

object ConfigUtils {
    /** State of a trace whose stored data was found in place. */
    const val STATE_CACHED = 1

    /** State of a trace whose new data has been stored. */
    const val STATE_UPDATED = 101

    /** True when the trace's data can be read: it is cached or freshly updated. */
    fun isValid(state: Int): Boolean = state == STATE_CACHED || state == STATE_UPDATED
}
