package com.heytap.okhttp.support

import com.heytap.nearx.okhttp3.Call
import common.net.base.plugin.HttpCall

/** The call an event plugin is told of. */
class CallEventContext(val call: Call) : HttpCall
