package com.heytap.nearx.cloudconfig.delay.store

import com.heytap.nearx.cloudconfig.api.ConfigLoadTask

/** Runs [loader] and hands on its result as [Out]. */
internal abstract class TypedLoader<In, Out>(private val loader: ConfigLoadTask) {
    /**
     * The cast is unchecked: a result of another type fails only where the caller uses it as Out.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadResult(): Out = loader.execute() as Out
}
