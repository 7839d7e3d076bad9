package app.dns.allnet

import android.content.Context

/**
 * The app's handler of all-net DNS: told of each request's result, asked which hosts to skip, and
 * given server commands.
 */
interface CommandHandler {
    fun handle(context: Context?, url: String?, respCode: Int?, resp: String?): Boolean

    fun report(context: Context, url: String, ip: String, status: Boolean, message: String?, code: Int)

    /**
     * True when the host, on this port and under this tag, should be left out of all-net DNS.
     */
    fun shouldSkipDns(appId: String, host: String, port: Int?, tag: String): Boolean
}
