/*
 * Forwards exceptions reported by cloud config to the ErrorLogListener registered on the center at
 * the time of the call; when none is registered, the report is dropped.
 */
package com.heytap.okhttp.support

import base.net.common.api.ErrorLogListener
import com.heytap.nearx.cloudconfig.api.ExceptionHandler
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * 转发云控原始日志
 */
class ErrorLogForwarder(
    private val center: HeyCenter
) : ExceptionHandler {
    override fun onException(msg: String, throwable: Throwable) {
        center.getComponent(ErrorLogListener::class.java)?.onError(msg, throwable)
    }
}
