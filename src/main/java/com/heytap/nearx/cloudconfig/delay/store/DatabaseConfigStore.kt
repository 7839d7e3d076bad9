/*
 * Unzips a compressed SQLite config into its versioned path and checks that it opens as a
 * database. Steps 2, 3 and 4, and any error, are reported to the optional ConfigRequest. load runs
 * prepareFile and then validateDatabase, returning whether the database is usable together with
 * its path. The first caller of prepareFile sets the writing flag, which is cleared once the
 * database opens or the unzip fails. A later caller that finds the flag set and the file present
 * reuses that file.
 */
package com.heytap.nearx.cloudconfig.delay.store

import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.api.ConfigLoadTask
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.StreamUtils
import com.heytap.nearx.cloudconfig.delay.DirConfig
import com.heytap.nearx.cloudconfig.trace.ConfigRequest
import java.io.File
import android.database.SQLException
import java.util.concurrent.atomic.AtomicBoolean

internal class DatabaseConfigStore(
    private val dirConfig: DirConfig,
    private val data: ConfigData,
    private val callback: ConfigRequest?
) : ConfigLoadTask {

    private val writing = AtomicBoolean(false)

    /**
     * The first use throws if data.configInfo is null, because it is forced with !!.
     */
    private val configInfo by lazy { data.configInfo!! }

    private fun prepareFile(configData: ConfigData): File? {
        // Data that is not compressed returns null, so load reports false.
        if (configData.isCompressed) {
            callback?.reportStep(2)
            val changeStatus = writing.compareAndSet(false, true)
            // 拿到数据库的目的文件
            val file = File(filePath())
            // 如果文件未写入且文件已存在
            if (!changeStatus && file.exists()) {
                val compressedPath = File(configData.compressedPath)
                // 文件写入状态未启动过或已经使用完成被消除
                if (compressedPath.exists()) {
                    compressedPath.delete()
                }
                return file
            }
            // 获取父目录
            val parent = file.parentFile
            // 创建父级文件夹
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            try {
                val sink = StreamUtils.bufferedSink(StreamUtils.fileSink(file))
                val source = StreamUtils.gzipSource(StreamUtils.fileSource(File(configData.compressedPath!!)))
                try {
                    sink.writeAll(source)
                    sink.flush()
                } finally {
                    sink.close()
                    source.close()
                }
                File(configData.compressedPath).delete()
                return file
            } catch (e: Exception) {
                // On failure null is returned, so load reports false; a later load unzips again.
                writing.set(false)
                callback?.reportError(e)
            }
        }
        return null
    }

    private fun validateDatabase(file: File): Boolean {
        // 如果数据库文件已经构建
        if (file.exists()) {
            callback?.reportStep(3)
            try {
                file.setWritable(true)
                // A read-only open only proves the file is a readable SQLite database, and it is
                // closed straight after.
                val database = SQLiteDatabase.openDatabase(file.absolutePath, null,
                        SQLiteDatabase.OPEN_READONLY)
                // 数据库创建完成，解锁
                writing.set(false)

                if (database.isOpen) {
                    database.close()
                    callback?.reportStep(4, filePath())
                    return true
                }
            } catch (e: SQLException) {
                callback?.reportError(e)
            }
        }
        return false
    }

    private fun filePath() = dirConfig
        .configPath(configInfo.configId, configInfo.version, configInfo.configType)

    override fun execute(): Any = load()

    fun loadConfig(): Pair<Boolean, String> {
        return lazyStream.loadResult()
    }

    fun load(): Pair<Boolean, String> {
        val prepareFile = prepareFile(data)

        val dbSource = prepareFile?.let {
            validateDatabase(it)
        } ?: false

        // The path is returned even when the database is not usable.
        return dbSource to filePath()
    }

    private val lazyStream by lazy {
        object : TypedLoader<ConfigData, Pair<Boolean, String>>(this) {}
    }
}
