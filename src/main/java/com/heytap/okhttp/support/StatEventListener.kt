/*
 * Wraps an okhttp EventListener so that each call event goes to an optional delegate, an optional
 * EventPlugin reporter (for most events) and an HttpStatTracker, then marks the call's timing
 * object and updates the CallStat attached to the call. callStart creates and attaches that
 * CallStat. dnsEnd, connectEnd, secureConnectEnd, responseHeadersStart and responseHeadersEnd turn
 * pairs of timing marks into durations held in listener fields. recordTimes appends those fields
 * to the stat's lists when a non-redirect response's headers end, when the call fails before that,
 * or when newSteam starts another attempt. Connection events record target IP, protocol, DNS type
 * and QUIC RTT, and callEnd and callFailed report body timing and outcome, split by whether the
 * stored protocol names QUIC.
 */
package com.heytap.okhttp.support

import android.os.SystemClock
import common.net.base.HttpEvent
import app.dns.common.model.DnsType
import common.net.base.plugin.EventPlugin
import common.net.base.plugin.HttpCall
import net.httpdns.core.util.StringUtils
import com.heytap.nearx.okhttp.extension.util.CallExtFunc
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.HttpStatTracker
import com.heytap.nearx.tap.QuicConnection
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Every override calls super, then the delegate, the reporter and the tracker, and only after that
 * marks CallExtFunc's timing for the call. Each duration computed below therefore reads an end
 * mark that this same event has already set. Any of the three constructor arguments may be null. A
 * null statHelper leaves statListener null, and callStart then attaches no CallStat from here.
 */
class StatEventListener(
    listener: EventListener?,
    private val reporter: EventPlugin?,
    private val statHelper: HttpStatHelper?
) : EventListener() {

    /**
     * These five durations belong to the listener, not to the CallStat. They keep their values
     * across callbacks until resetTimes zeroes them. A value above zero is what marks a phase as
     * already measured once since the last reset.
     */
    private var dnsTime = 0L //dns解析耗时
    private var connectTime = 0L //建连耗时，包括tcp和Tls
    private var tlsTime = 0L //Tls握手耗时
    private var requestTime = 0L //作为客户端发送请求耗时
    private var responseHeaderTime = 0L //响应的http header解析耗时

    private val delegate: EventListener? = listener

    /**
     * 对应 listener 维护的耗时
     * 这三个参数共同记录同连接复用的各个属性，new steam 这个方法就完成了重置。
     */
    private var extraTime = ExtraTime()

    /**
     * Built only when statHelper is non-null; otherwise every statListener call in this class is
     * skipped by the safe call.
     */
    private val statListener = statHelper?.let { HttpStatTracker(statHelper) }

    /**
     * Each reporter event gets its own new CallEventContext wrapping the call.
     */
    private fun newEventContext(call: Call): HttpCall {
        return CallEventContext(call)
    }

    private fun attachCallStat(call: Call, stat: CallStat) {
        CallExtFunc.setCallStat(call,stat)
    }


    /**
     * Appends the current value of each of the five durations as one entry per list. It is called
     * from newSteam, from responseHeadersEnd for non-redirect responses, and from callFailed when
     * headers did not finalise the call.
     */
    private fun recordTimes(stat: CallStat) {
        stat.httpStat.dnsTimes.add(dnsTime)
        stat.httpStat.connectTimes.add(connectTime)
        stat.httpStat.tlsTimes.add(tlsTime)
        stat.httpStat.requestTimes.add(requestTime)
        stat.httpStat.responseHeaderTimes.add(responseHeaderTime)
    }

    /**
     * Case-insensitive substring test, so "quic" matches as well. The empty protocol that
     * resetTimes leaves behind is never treated as QUIC.
     */
    private fun isQuicProtocol(protocol: String): Boolean {
        return protocol.contains("QUIC", true)
    }

    private fun getCallStat(call: Call): CallStat? {
        return CallExtFunc.getCallStat(call)
    }

    /**
     * Returns the listener fields and the stat's QUIC fields to the state of a fresh attempt. With
     * the durations at zero, the next dnsEnd, connectEnd or secureConnectEnd stores its value
     * without copying it into extraTime. Clearing protocol keeps isQuicProtocol false until
     * connectionAcquired or connectFailed sets a protocol again.
     */
    private fun resetTimes(stat: CallStat) {
        dnsTime = 0
        connectTime = 0
        tlsTime = 0
        requestTime = 0
        responseHeaderTime = 0
        extraTime.reset()
        //resetQuicCallStart
        stat.commonStat.protocol = ""
        stat.quicStat.quicStartTime = SystemClock.uptimeMillis()
        stat.quicStat.quicDnsTime = 0
        stat.quicStat.quicConnectTime = 0
        stat.quicStat.quicHeaderTime = 0
        stat.quicStat.quicErrorMessage.clear()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        super.secureConnectEnd(call, handshake)

        delegate?.secureConnectEnd(call, handshake)
        reporter?.onEvent(
            HttpEvent.SECURE_CONNECT_END,
            newEventContext(call),
            handshake ?: Any(),
            call.request().url.toString()
        )
        statListener?.secureConnectEnd(call, handshake)
        // The end mark is set before the duration below reads tlsEndTime().
        CallExtFunc.getCallTiming(call)?.markSecureConnectEnd()

        // tls 握手时长
        if (getCallStat(call) != null) {
            val timing = CallExtFunc.getCallTiming(call)
            if (timing != null) {
                // Example: marks at 500 and 620 give 120. If an earlier handshake since the last
                // reset had already set tlsTime, the new value also goes to extraTime.tls. So a
                // second 80 ms handshake leaves both tlsTime and extraTime.tls at 80, and the
                // earlier 120 is overwritten.
                val t = timing.tlsEndTime() - timing.tlsStartTime()
                if (tlsTime > 0) {
                    extraTime.tls = t
                }
                tlsTime = t
            }

        }

    }

    override fun callEnd(call: Call) {
        super.callEnd(call)

        delegate?.callEnd(call)
        reporter?.onEvent(HttpEvent.CALL_END, newEventContext(call))
        statListener?.callEnd(call)
        CallExtFunc.getCallTiming(call)?.markCallEnd()

        val callStat = getCallStat(call)
        if (callStat != null) {
            // The protocol stored by the latest connectionAcquired or connectFailed decides
            // whether body time goes to the QUIC or the HTTP stat. Both branches report success
            // with true. Nothing is reported when the call has no timing object.
            if (isQuicProtocol(callStat.commonStat.protocol)) {
                //body传输耗时
                val timing = CallExtFunc.getCallTiming(call)
                if (timing != null) {
                    callStat.quicStat.quicBodyTime =
                        timing.bodyEndTime() - timing.bodyStartTime()
                    statHelper?.callQuicBody(callStat, true)
                }
            } else {
                //body传输耗时
                val timing = CallExtFunc.getCallTiming(call)
                if (timing != null) {
                    callStat.httpStat.bodyTime =
                        timing.bodyEndTime() - timing.bodyStartTime()
                    statHelper?.callHttpBody(callStat, true)
                }
            }
        }


    }

    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        delegate?.callFailed(call, ioe)
        reporter?.onEvent(HttpEvent.CALL_FAILED, newEventContext(call), ioe)
        statListener?.callFailed(call, ioe)
        CallExtFunc.getCallTiming(call)?.markCallEnd()

        val stat = getCallStat(call)
        if (stat != null) {
            // callException is reported for every attached stat, before the bodyException check
            // decides what else is sent.
            statHelper?.callException(stat, ioe)

            // Once responseHeadersEnd has finalised the call (bodyException), its times and callEnd
            // stay as they are and only the failed body is reported.
            val timing = CallExtFunc.getCallTiming(call)?.takeIf { !stat.bodyException }
            if (timing != null) {
                // Uses the same formula as responseHeadersStart. responseHeaderTime is zeroed so
                // that this failed attempt records no header time alongside its request time.
                requestTime = timing.responseHeadersStartTime() - timing.requestStartTime()
                responseHeaderTime = 0
                // 记录耗时
                recordTimes(stat)
            }
            // A call that failed before that reports callEnd(false); either way one failed body
            // report follows, picked by the protocol currently stored.
            if (!stat.bodyException) statHelper?.callEnd(stat, false)
            if (isQuicProtocol(stat.commonStat.protocol)) {
                statHelper?.callQuicBody(stat, false)
            } else {
                statHelper?.callHttpBody(stat, false)
            }
        }
    }

    override fun callStart(call: Call) {
        super.callStart(call)

        delegate?.callStart(call)
        reporter?.onEvent(HttpEvent.CALL_START, newEventContext(call))
        statListener?.callStart(call)
        CallExtFunc.getCallTiming(call)?.markCallStart()

        // The stat is keyed by host, encoded path and the request's network type.
        // statHelper.callStart may return null, in which case nothing is attached and later
        // callbacks skip all CallStat work for this call.
        val url = call.request().url
        statHelper?.let {
            val callStat = statHelper.callStart(
                url.host(),
                url.encodedPath(),
                call.request().networkType()
            )
            if (callStat != null) {
                attachCallStat(call, callStat)
            }
        }

    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        delegate?.connectEnd(call, inetSocketAddress, proxy, protocol)
        reporter?.onEvent(
            HttpEvent.CONNECTION_END,
            newEventContext(call),
            inetSocketAddress,
            proxy,
            protocol ?: Any(),
            call.request().url.toString()
        )
        statListener?.connectEnd(call, inetSocketAddress, proxy, protocol)
        CallExtFunc.getCallTiming(call)?.markConnectEnd()

        // 建连时长
        val callStat = getCallStat(call)
        if (null != callStat) {
            val timing = CallExtFunc.getCallTiming(call)
            if (timing != null) {
                // Same pattern as TLS: a second connect since the last reset also lands in
                // extraTime.connect. The value is copied to quicConnectTime whatever the protocol.
                val t = timing.connectEndTime() - timing.connectStartTime()
                if (connectTime > 0) {
                    extraTime.connect = t
                }
                connectTime = t
                callStat.quicStat.quicConnectTime = t
            }
        }
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        delegate?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        reporter?.onEvent(
            HttpEvent.CONNECTION_FAILED,
            newEventContext(call),
            inetSocketAddress,
            proxy,
            ioe
        )
        statListener?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        CallExtFunc.getCallTiming(call)?.markConnectFailed()


        val stat = getCallStat(call)
        if (stat != null) {
            // Falls back to an empty string when no target IP is stored for the call.
            stat.commonStat.targetIp =
                CallExtFunc.getTargetIp(call) ?: ""
            // This check reads the protocol left by the previous acquire or failure, because the
            // line below overwrites it. connectStart zeroed the call's RTT, so 0 is read here
            // unless something set the RTT after that.
            if (isQuicProtocol(stat.commonStat.protocol)) {
                //QuicStat action
                stat.quicStat.quicRtt =
                    CallExtFunc.getRtt(call) ?: 0
            }
            // A null protocol is stored as "HTTP", which makes the QUIC checks in later callbacks
            // false.
            stat.commonStat.protocol = protocol?.name ?: "HTTP" //待确定默认值
            // The extra times gathered since the last acquire or failure are serialised into the
            // list and then cleared. Each acquire or failure that has a stat therefore adds
            // exactly one entry.
            stat.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()
            // The DNS type falls back to DnsType.fromValue(0) when the call carries none.
            statHelper?.connFailed(
                stat, StringUtils.orEmpty(inetSocketAddress.address?.hostAddress),
                DnsType.fromValue(
                    StringUtils.orZero(CallExtFunc.getDnsType(call))
                ),
                ioe
            )
        }

    }

    /**
     * Forwarded only: this phase has no reporter event, no timing mark and no stat update.
     */
    override fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectSocketEnd(call, inetSocketAddress, proxy)
        delegate?.connectSocketEnd(call, inetSocketAddress, proxy)
        statListener?.connectSocketEnd(call, inetSocketAddress, proxy)
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        delegate?.connectStart(call, inetSocketAddress, proxy)
        reporter?.onEvent(HttpEvent.CONNECTION_START, newEventContext(call), inetSocketAddress, proxy)
        statListener?.connectStart(call, inetSocketAddress, proxy)
        CallExtFunc.getCallTiming(call)?.markConnectStart()
        // The RTT is zeroed at each connect start, so a connectFailed for this attempt does not
        // read the RTT a previously acquired QUIC connection stored on the call.
        CallExtFunc.setRtt(call, 0)
        // The IP being tried is the request's target IP, so a failed connect is reported for it.
        RequestExtFunc.setTargetIP(call.request(), StringUtils.orEmpty(inetSocketAddress.address?.hostAddress))
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        delegate?.connectionAcquired(call, connection)
        // The network type is stored on the call before any stat work, even when no CallStat is
        // attached.
        CallExtFunc.setNetworkType(call, connection.route().address().network)
        reporter?.onEvent(
            HttpEvent.CONNECTION_ACQUIRED,
            newEventContext(call),
            connection.route().socketAddress() ?: ""
        )
        statListener?.connectionAcquired(call, connection)
        val destIp = StringUtils.orEmpty(connection.route().socketAddress().address?.hostAddress);
        val callStat = getCallStat(call)
        if (null != callStat) {
            callStat.commonStat.targetIp = destIp
            // The protocol set here decides which branch callEnd, callFailed and
            // responseHeadersEnd take for this call.
            callStat.commonStat.protocol = StringUtils.orEmpty(connection.protocol()?.name)
            callStat.httpStat.extraTimes.add(extraTime.toString())
            this.extraTime.reset()

            statHelper?.connAcquire(
                callStat,
                StringUtils.orEmpty(connection.route().socketAddress().address?.hostAddress),
                DnsType.fromValue(
                    StringUtils.orZero(
                        connection.route().dnsType
                    )
                ),
                connection.route().address().network
            )

            // Only a QuicConnection supplies an RTT. For other connections, neither the call's RTT
            // nor quicRtt is changed here.
            if (connection is QuicConnection) {
                val rtt = connection.rtt()
                CallExtFunc.setRtt(call, rtt)
                callStat.quicStat.quicRtt = rtt
            }

            // Replaces the domain that dnsStart stored. InetAddress.hostName may perform a reverse
            // lookup when the address was created without a name.
            connection.route().socketAddress()?.address?.hostName?.also {
                callStat.quicStat.quicDomain = it
            }
        }

        RequestExtFunc.setTargetIP(call.request(), destIp)
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        delegate?.connectionReleased(call, connection)
        reporter?.onEvent(HttpEvent.CONNECTION_RELEASED, newEventContext(call), connection)
        statListener?.connectionReleased(call, connection)
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        super.dnsEnd(call, domainName, inetAddressList)
        delegate?.dnsEnd(call, domainName, inetAddressList)
        reporter?.onEvent(HttpEvent.DNS_END, newEventContext(call), domainName, inetAddressList)
        statListener?.dnsEnd(call, domainName, inetAddressList)
        CallExtFunc.getCallTiming(call)?.markDnsEnd()


        // DNS 解析时长
        val callStat = getCallStat(call)
        if (null != callStat) {
            val timing = CallExtFunc.getCallTiming(call)
            if (timing != null) {
                // Example: marks at 0 and 35 give 35. A second lookup since the last reset also
                // sets extraTime.dns, and the value is mirrored into quicDnsTime.
                val t = timing.dnsEndTime() - timing.dnsStartTime()
                if (dnsTime > 0) {
                    extraTime.dns = t
                }
                dnsTime = t
                callStat.quicStat.quicDnsTime = t
            }
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        delegate?.dnsStart(call, domainName)
        reporter?.onEvent(HttpEvent.DNS_START, newEventContext(call), domainName)
        statListener?.dnsStart(call, domainName)
        CallExtFunc.getCallTiming(call)?.markDnsStart()
        val callStat = getCallStat(call)
        // Stores the queried name; connectionAcquired may later overwrite it with the connected
        // address's host name.
        callStat?.quicStat?.quicDomain = domainName

    }

    override fun newSteam(call: Call) {
        super.newSteam(call)
        delegate?.newSteam(call)
        statListener?.newStream(call)



        // new stream 需要重置 extraTime
        val callStat = getCallStat(call)
        if (null != callStat) {
            // Durations are flushed and reset only when commonStat.protocols holds more than one
            // entry. Otherwise the fields keep their values, so the next DNS, connect or TLS
            // measurement is also copied into extraTime.
            if (callStat.commonStat.protocols.size > 1) {
                recordTimes(callStat)
                resetTimes(callStat)
            }
        }

    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        delegate?.requestBodyEnd(call, byteCount)
        reporter?.onEvent(HttpEvent.REQUEST_BODY_END, newEventContext(call), byteCount)
        statListener?.requestBodyEnd(call, byteCount)
        CallExtFunc.getCallTiming(call)?.markRequestBodyEnd()
    }

    /**
     * Forwarding plus a timing mark only; no CallStat field is touched.
     */
    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        delegate?.requestBodyStart(call)
        reporter?.onEvent(HttpEvent.REQUEST_BODY_START, newEventContext(call))
        statListener?.requestBodyStart(call)
        CallExtFunc.getCallTiming(call)?.markRequestBodyStart()

    }

    /**
     * Like responseEnd and connectSocketEnd, this event reaches only the delegate and the tracker.
     */
    override fun requestEnd(call: Call, isDuplex: Boolean) {
        super.requestEnd(call, isDuplex)
        delegate?.requestEnd(call, isDuplex)
        statListener?.requestEnd(call, isDuplex)

    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        delegate?.requestHeadersEnd(call, request)
        reporter?.onEvent(HttpEvent.REQUEST_HEADER_END, newEventContext(call), request)
        statListener?.requestHeadersEnd(call, request)
        CallExtFunc.getCallTiming(call)?.markRequestHeadersEnd()

    }

    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        delegate?.requestHeadersStart(call)
        reporter?.onEvent(HttpEvent.REQUEST_HEADER_START, newEventContext(call))
        statListener?.requestHeadersStart(call)
        CallExtFunc.getCallTiming(call)?.markRequestHeadersStart()

    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        delegate?.responseBodyEnd(call, byteCount)
        reporter?.onEvent(HttpEvent.RESPONSE_BODY_END, newEventContext(call), byteCount)
        statListener?.responseBodyEnd(call, byteCount)
        CallExtFunc.getCallTiming(call)?.markResponseBodyEnd()

    }

    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        delegate?.responseBodyStart(call)
        reporter?.onEvent(HttpEvent.RESPONSE_BODY_START, newEventContext(call))
        statListener?.responseBodyStart(call)
        CallExtFunc.getCallTiming(call)?.markResponseBodyStart()

    }

    override fun responseEnd(call: Call, isDuplex: Boolean, response: Response?) {
        super.responseEnd(call, isDuplex, response)
        delegate?.responseEnd(call, isDuplex, response)
        statListener?.responseEnd(call, isDuplex, response)

    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        delegate?.responseHeadersEnd(call, response)
        reporter?.onEvent(HttpEvent.RESPONSE_HEADER_END, newEventContext(call), response)
        statListener?.responseHeadersEnd(call, response)
        CallExtFunc.getCallTiming(call)?.markResponseHeadersEnd()
        // orZero maps a missing code to 0. The redirect test below then treats that 0 as a
        // non-redirect.
        val lastStatusCode: Int = StringUtils.orZero(response.code)
        RequestExtFunc.setLastResponseCode(call.request(), lastStatusCode)

        // 响应 头部 耗时
        val callStat = getCallStat(call)
        if (null != callStat) {
            statHelper?.callResponseHeadersEnd(callStat, lastStatusCode)
            val timing = CallExtFunc.getCallTiming(call)
            if (timing != null) {

                // Both header times run from requestStart to responseHeadersEnd, so they include
                // the request time. Example: requestStart 1000, headers start 1040 and headers end
                // 1050 give requestTime 40, and both quicHeaderTime and responseHeaderTime 50.
                if (isQuicProtocol(callStat.commonStat.protocol)) {
                    // Quic 请求 http header 耗时
                    callStat.quicStat.quicHeaderTime =
                        timing.responseHeadersEndTime() - timing.requestStartTime()
                    statHelper?.callQuicEnd(callStat, true)
                }

                responseHeaderTime = timing.responseHeadersEndTime() - timing.requestStartTime()
            }
            // Only a status outside 300–399 finalises the call: times are recorded, callEnd(true)
            // is reported, and bodyException is set so that callFailed later reports only the
            // body. A 302, for example, leaves the stat open for the redirected request.
            if (lastStatusCode < 300 || lastStatusCode > 399) {
                // 是非重定向
                recordTimes(callStat)
                statHelper?.callEnd(callStat, true)
                callStat.bodyException = true
            }
        }

    }

    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        delegate?.responseHeadersStart(call)
        reporter?.onEvent(HttpEvent.RESPONSE_HEADER_START, newEventContext(call))
        statListener?.responseHeadersStart(call)
        CallExtFunc.getCallTiming(call)?.markResponseHeadersStart()
        // 请求 header 耗时
        val callStat = getCallStat(call)
        if (null != callStat) {
            val timing = CallExtFunc.getCallTiming(call)
            if (timing != null) {
                // Measured from requestStart to responseHeadersStart. callFailed recomputes it the
                // same way when the call fails before headers finalise it.
                requestTime = timing.responseHeadersStartTime() - timing.requestStartTime()
            }
        }
    }

    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        delegate?.secureConnectStart(call)
        reporter?.onEvent(HttpEvent.SECURE_CONNECT_START, newEventContext(call))
        statListener?.secureConnectStart(call)
        // secureConnectEnd subtracts this start mark from its end mark to get tlsTime.
        CallExtFunc.getCallTiming(call)?.markSecureConnectStart()

    }


}
