/*
 * Wraps okio sources and sinks over files and input streams for the config stores, and adds gzip
 * packing and unpacking of whole byte arrays in memory.
 */
package com.heytap.nearx.cloudconfig.bean

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.GzipSink
import okio.GzipSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink
import okio.source
import java.io.File
import java.io.InputStream

/** The config streams' I/O, handed on to okio. */
object StreamUtils {
    fun streamSource(input: InputStream): Source = input.source()

    fun fileSource(file: File): Source = file.source()

    fun fileSink(file: File): Sink = file.sink()

    fun gzipSource(source: Source): GzipSource = GzipSource(source)

    fun bufferedSource(source: Source): BufferedSource = source.buffer()

    fun bufferedSink(sink: Sink): BufferedSink = sink.buffer()
}

/**
 * use closes the gzip sink before the buffer is read. Closing flushes the data and writes the gzip
 * trailer, so reading inside the block would return an incomplete stream.
 */
fun ByteArray.gzip(): ByteArray {
    val buffer = Buffer()
    GzipSink(buffer).buffer().use { it.write(this) }
    return buffer.readByteArray()
}

/**
 * Reads the unpacked bytes in full. A bad gzip header or checksum makes GzipSource throw an
 * IOException.
 */
fun ByteArray.gunzip(): ByteArray = GzipSource(Buffer().write(this)).buffer().use { it.readByteArray() }
