package com.heytap.nearx.cloudconfig.api

/** Maps a service's query keys to the stored columns. */
interface QueryConverter {
    /**
     * Input keys are entity field names; output keys are stored column names.
     */
    fun convertQuery(value: Map<String, String>): Map<String, String>
}
