package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.proxy.ParameterHandler

/** A service method's name and its parameters' handlers (null for a parameter without one). */
class MethodParams(
    val name: String,
    val parameterHandlers: Array<ParameterHandler<Any>?>? = null
)
