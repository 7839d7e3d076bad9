// Stand-in for the forked HTTP client's connection internals (com.heytap.nearx.tap), which can't be
// had: a call's connection tracker, route selections, and the connect failures and QUIC connection
// types its callers test for. This stand-in speaks HTTP/1.1 and HTTP/2 through OkHttp only, so no
// QuicConnection is ever made.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Route
import java.io.IOException

/** A call's exchanges: the address and route of the last one, and whether its connection is dropped. */
class ConnectionTracker {
    @Volatile
    var address: Address? = null

    @Volatile
    var route: Route? = null

    @Volatile
    internal var cleared = false

    /** The next exchange of the call takes a new connection instead of the pooled one. */
    fun clearConnection() {
        cleared = true
    }
}

class RouteSelector {
    /** The routes a connection may try, in order. */
    class Selection(val all: List<Route>)
}

/** A failure to connect any of a call's routes. */
class RouteConnectException(cause: IOException) : RuntimeException(cause)

/** An IO failure raised while connecting; [cause] tells the kind. */
class ConnectFailureException(message: String, cause: Throwable) : IOException(message, cause)

abstract class QuicConnection(route: Route, protocol: Protocol?) : Connection(route, protocol) {
    /** The round-trip time, in ms. */
    abstract fun rtt(): Long
}
