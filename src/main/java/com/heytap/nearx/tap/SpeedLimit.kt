/*
 * Throttles request and response bodies to a shared byte rate and counts the bytes they move. A
 * dispatcher owns one limiter and one detector. Each wrapped body asks the limiter before every
 * chunk it writes or reads, then records that chunk with the detector. Bodies on one dispatcher
 * therefore share one per-second budget.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.RequestBody
import com.heytap.nearx.okhttp3.ResponseBody
import net.httpdns.core.util.TimeProvider
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ForwardingSink
import okio.ForwardingSource
import okio.buffer
import java.util.concurrent.atomic.AtomicLong

/** The client's speed limit: one limiter and one detector for all its bodies; 0 bytes a second is no limit. */
class SpeedDispatcher(val bytesPerSecond: Long) {
    private val limiter = SpeedLimiter(bytesPerSecond)
    private val detector = SpeedDetector()

    fun speedLimiter(): SpeedLimiter = limiter

    fun speedDetector(): SpeedDetector = detector
}

class SpeedLimiter(private val bytesPerSecond: Long) {
    private var windowStart = 0L
    private var passed = 0L

    /** Waits until [bytes] more keep the bodies within the limit in the current second. */
    @Synchronized
    fun acquire(bytes: Long) {
        // A limit of zero or less lets every chunk through at once.
        if (bytesPerSecond <= 0) return
        var now = TimeProvider.now()
        if (now - windowStart >= 1000) {
            windowStart = now
            passed = 0
        }
        // An empty window always takes the chunk, so a single chunk above the limit still passes.
        // Take a limit of 10000, 8192 bytes already passed, and 8192 more at 200 ms into the
        // window. The total of 16384 exceeds 10000, so it sleeps 800 ms and opens a new window
        // holding 8192.
        if (passed > 0 && passed + bytes > bytesPerSecond) {
            // The sleep holds the lock, so every other body on this limiter waits too.
            Thread.sleep(windowStart + 1000 - now)
            now = TimeProvider.now()
            windowStart = now
            passed = 0
        }
        passed += bytes
    }
}

/** Counts the bytes the limited bodies moved. */
class SpeedDetector {
    private val bytes = AtomicLong()

    fun record(count: Long) {
        bytes.addAndGet(count)
    }
}

class SpeedLimitRequestBody(private val body: RequestBody, private val limiter: SpeedLimiter, private val detector: SpeedDetector) : RequestBody() {
    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val limited = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                limiter.acquire(byteCount)
                super.write(source, byteCount)
                detector.record(byteCount)
            }
        }.buffer()
        body.writeTo(limited)
        // Pushes the bytes still held in the buffer through the limited sink.
        limited.emit()
    }
}

class SpeedLimitResponseBody(private val body: ResponseBody, private val limiter: SpeedLimiter, private val detector: SpeedDetector) : ResponseBody() {
    private val source by lazy {
        object : ForwardingSource(body.source()) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                // Reads are capped at one segment. The limiter is charged the capped request, and
                // the detector gets only the bytes actually read.
                limiter.acquire(minOf(byteCount, SEGMENT))
                return super.read(sink, minOf(byteCount, SEGMENT)).also { if (it > 0) detector.record(it) }
            }
        }.buffer()
    }

    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun source(): BufferedSource = source

    private companion object {
        const val SEGMENT = 8192L
    }
}
