package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Writes one service-method argument into the query. */
abstract class ParameterHandler<T> {
    /**
     * Gets the argument as the call passed it, null included.
     */
    abstract fun apply(params: QueryParams, value: T?)
}
