package com.heytap.nearx.cloudconfig.api

import android.content.Context
import com.heytap.nearx.cloudconfig.adapter.EntityDBProvider
import com.heytap.nearx.cloudconfig.adapter.FileConfigProvider
import com.heytap.nearx.cloudconfig.adapter.ZipConfigProvider
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Serves the entities of one stored config. */
interface DataProvider<T> {
    fun queryEntities(query: QueryParams): List<T>

    /** The config's data moved to [path] (of [type]). */
    fun updateConfig(configId: String, type: Int, path: String)

    /** Makes the provider of a config's trace. */
    fun interface DataProviderFactory<T> {
        // Called once for each trace; the default factory picks the provider by trace.type.
        fun create(context: Context, trace: ConfigBean): DataProvider<T>
    }

    companion object {
        private val DEFAULT = DataProviderFactory<Any> { context, trace ->
            // By the trace's type: 1 database rows, 3 an unpacked zip, else (2) a file.
            @Suppress("UNCHECKED_CAST")
            when (trace.type) {
                1 -> EntityDBProvider(context, trace)
                3 -> ZipConfigProvider(trace)
                else -> FileConfigProvider(trace)
            } as DataProvider<Any>
        }

        /**
         * One shared factory. Its providers are cast to DataProvider<Any>, so callers cast them
         * back to their entity type.
         */
        fun defaultFactory(): DataProviderFactory<*> = DEFAULT
    }
}
