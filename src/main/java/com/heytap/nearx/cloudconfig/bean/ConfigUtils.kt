package com.heytap.nearx.cloudconfig.bean

/**
 * Trace states: values above 0 mean readable data, 0 means never loaded and -8 means deleted.
 */
object ConfigUtils {
    /** State of a trace whose stored data was found in place. */
    const val STATE_CACHED = 1

    /** State of a trace whose new data has been stored. */
    const val STATE_UPDATED = 101

    /**
     * True when the trace's stored data, if any, can be read: in every state but never loaded (0)
     * and deleted (-8). A check or a failed download leaves the data stored before.
     */
    fun isValid(state: Int): Boolean = state > 0
}
