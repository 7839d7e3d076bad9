package com.heytap.nearx.okhttp.extension.util

import base.net.common.model.ExtRequestTag
import com.heytap.nearx.okhttp3.Request

object RequestTagUtil {
    /**
     * Null when the request carries no ExtRequestTag, which leaves customized headers off.
     */
    fun getExtTag(request: Request): ExtRequestTag? = request.tag(ExtRequestTag::class.java)
}

/** Whether the request opted in (ExtRequestTag) to HeyCenter's request and response header hooks. */
fun Request.isEnableCustomizeHeader(): Boolean = RequestTagUtil.getExtTag(this)?.enableCustomizeHeader == true
