/*
 * Unzips a compressed config into its versioned file and checks that the file can be read. Steps
 * 2, 3 and 4, and any error, are reported to the optional ConfigRequest. load always returns the
 * target file's absolute path, so success shows only as step 4 on the callback. The writing flag
 * lets a later caller reuse a file that already exists, and validateFile clears it.
 */
package com.heytap.nearx.cloudconfig.delay.store

import com.heytap.nearx.cloudconfig.api.ConfigLoadTask
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.StreamUtils
import com.heytap.nearx.cloudconfig.delay.DirConfig
import com.heytap.nearx.cloudconfig.trace.ConfigRequest
import java.io.File
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicBoolean

internal class FileConfigStore(
    private val dirConfig: DirConfig,
    private val data: ConfigData,
    private val callback: ConfigRequest?
) : ConfigLoadTask {

    private val writing = AtomicBoolean(false)

    private val configInfo by lazy { data.configInfo!! }

    /**
     * Data that is not compressed is not written; the target file is returned as it stands.
     */
    private fun prepareFile(configData: ConfigData): File {
        // 拿到文件的目的文件
        val file = File(filePath())
        if (configData.isCompressed) {
            callback?.reportStep(2)
            // 设置为可写状态
            val changeStatus = writing.compareAndSet(false, true)
            // 文件正在写入或已存在
            if (!changeStatus && file.exists()) {
                val compressedPath = File(configData.compressedPath)
                // 文件写入状态未启动过或已经使用完成被消除
                if (compressedPath.exists()) {
                    compressedPath.delete()
                }
                return file
            }
            try {
                val sink = StreamUtils.bufferedSink(StreamUtils.fileSink(file))
                val source = StreamUtils.gzipSource(StreamUtils.fileSource(File(configData.compressedPath!!)))
                // 写入文件
                try {
                    sink.writeAll(source)
                    sink.flush()
                } finally {
                    sink.close()
                    source.close()
                }
                File(configData.compressedPath).delete()
            } catch (e: Exception) {
                // A part-written file is removed, so validateFile does not report it stored.
                file.delete()
                callback?.reportError(e)
            }
        }
        return file
    }

    /**
     * The writing flag is cleared only when the file exists. After a failed unzip the flag stays
     * set, but the file has been deleted, so the next call unzips again.
     */
    private fun validateFile(file: File) {
        if (file.exists()) {
            callback?.reportStep(3)
            try {
                file.setWritable(true)
                // 解锁
                writing.set(false)
                if (file.canRead()) {
                    callback?.reportStep(4, filePath())
                }
            } catch (e: SQLException) {
                callback?.reportError(e)
            }
        }
    }

    /**
     * The type is fixed at 2 here, whereas the database store uses configInfo.configType.
     */
    private fun filePath() = dirConfig
        .configPath(configInfo.configId, configInfo.version, 2)

    override fun execute(): Any = load()

    fun loadConfig(): String {
        return lazyStream.loadResult()
    }

    fun load(): String {
        val prepareFile = prepareFile(data)
        validateFile(prepareFile)
        return prepareFile.absolutePath
    }

    private val lazyStream by lazy {
        object : TypedLoader<ConfigData, String>(this) {}
    }
}
