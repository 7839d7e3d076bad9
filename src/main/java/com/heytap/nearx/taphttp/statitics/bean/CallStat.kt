package com.heytap.nearx.taphttp.statitics.bean

/** One call's statistics: what it went to, its step times (ms) a connection attempt, and its outcome. */
class CallStat(host: String, path: String, networkType: String) {
    /**
     * Fields start empty or zero and stay so when a step never happens, for example statusCode 0
     * when no headers arrived.
     */
    class CommonStat(val host: String, val path: String, val networkType: String) {
        var targetIp = ""
        var protocol = ""
        /**
         * Grows by one for each connection acquired; protocol is the value copied in each time.
         */
        val protocols = mutableListOf<String>()
        var dnsType = 0
        var statusCode = 0
        var isSuccess = false
        val errorMessages = mutableListOf<String>()
    }

    class HttpStat {
        val dnsTimes = mutableListOf<Long>()
        val connectTimes = mutableListOf<Long>()
        val tlsTimes = mutableListOf<Long>()
        val requestTimes = mutableListOf<Long>()
        val responseHeaderTimes = mutableListOf<Long>()
        val extraTimes = mutableListOf<String>()
        var bodyTime = 0L
    }

    class QuicStat {
        var quicStartTime = 0L
        var quicDnsTime = 0L
        var quicConnectTime = 0L
        var quicHeaderTime = 0L
        var quicBodyTime = 0L
        var quicRtt = 0L
        var quicDomain = ""
        val quicErrorMessage = StringBuilder()
    }

    val commonStat = CommonStat(host, path, networkType)
    val httpStat = HttpStat()
    val quicStat = QuicStat()

    /** Set once the headers are in: a failure after it is the body's. */
    var bodyException = false
}
