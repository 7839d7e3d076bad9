package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Serves the entities of one stored config. */
interface DataProvider<T> {
    fun queryEntities(query: QueryParams): List<T>

    /** The config's data moved to [path] (of [type]). */
    fun updateConfig(configId: String, type: Int, path: String)
}
