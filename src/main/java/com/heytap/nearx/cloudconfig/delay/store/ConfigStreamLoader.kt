/*
 * Reads a signed config package from a stream and checks its name and version against what
 * DirConfig already holds. It then verifies the payload signature with the public key and writes
 * the payload to a temp path. parseStream does this work and sets configName, which load then uses
 * to build the ConfigData. A skipped package or any failure gives a ConfigData flagged false with
 * an empty path.
 */
package com.heytap.nearx.cloudconfig.delay.store

import base.common.crypto.sign.SignatureVerifier
import com.heytap.nearx.cloudconfig.api.ConfigLoadTask
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.StreamUtils
import com.heytap.nearx.cloudconfig.delay.DirConfig
import java.io.File
import java.io.InputStream

/**
 * Description 数据库配置文件加载器
 */
internal class ConfigStreamLoader(
        private val dirConfig: DirConfig,
        private val inputStream: InputStream,
        private val publicKey: String,
        private val newTrace: (String) -> ConfigBean
) : ConfigLoadTask {

    /**
     * Goes through a TypedLoader built around this task, which is created on the first call.
     */
    fun getData(): ConfigData = lazyData.loadResult()

    override fun execute(): Any = load()

    /**
     * configName is set only inside parseStream, so it is read after parseConfig returns.
     */
    fun load(): ConfigData {
        val bean = parseConfig(inputStream)
        return if (bean != null) {
            ConfigData(true, bean.path, ConfigInfo(configName, bean.type, bean.version))
        } else {
            ConfigData(false, "", null)
        }
    }

    /**
     * 解析流
     */
    private fun parseConfig(stream: InputStream): ConfigBean? {
        // Any exception from parsing or writing is swallowed and yields null, and the stream is
        // closed either way.
        try {
            return parseStream(stream)
        } catch (e: Exception) {
        } finally {
            stream.close()
        }
        return null
    }

    /**
     * 解析流数据协议，字节从前往后依次为：
     * 2字节 short   跳过
     * 2字节 short   跳过
     * 4字节 int     从tag长度到签名结束的总长度
     * 2字节 short   tag长度
     * tag           配置名
     * 4字节 int     数据版本
     * 1字节         配置类型
     * 签名           payload的签名
     * 数据           payload
     */
    private fun parseStream(stream: InputStream): ConfigBean? {
        val source = StreamUtils.bufferedSource(StreamUtils.streamSource(stream))
        source.readShort()   // 跳过
        source.readShort()   // 跳过

        val count = source.readInt()
        val tagLen = source.readShort()
        val tag = source.readByteArray(tagLen.toLong())
        val version = source.readInt()
        val configType = source.readByte().toInt()

        // count covers tag length through signature, so signature length = count minus 2 (tagLen) minus
        // tag minus 4 (version) minus 1 (type). E.g. count 300 and tagLen 10 leaves 283 bytes.
        val signature = source.readByteArray((count - 2 - tagLen - 4 - 1).toLong())
        // Everything after the signature, up to the end of the stream, is the payload.
        val payload = source.readByteArray()
        source.close()

        configName = String(tag, Charsets.UTF_8)

        // 1、判断是否已有最新版本
        if (dirConfig.isCurrent(configName, version)) {
            return null
        }
        // 2、判断是否已有低于当前拉取版本 ，数据库版本高于当前拉取版本
        val currentVersion = dirConfig.findVersion(configName)
        val dbPath = dirConfig.configPath(configName, currentVersion, configType)
        if (currentVersion >= version && File(dbPath).exists()) {
            // A stored version at least as new, whose file exists, is reported through a new trace
            // pointing at that file. Null is still returned, so load reports false.
            newTrace(configName)
                    .apply {
                        type = configType
                        this.version = currentVersion
                        path = dbPath
                    }
            return null
        }

        // 3、校验签名
        if (!SignatureVerifier.Holder.instance.verify(payload, signature, publicKey)) {
            return null
        }
        // 存DB的路径
        val path = dirConfig.configPath(configName, version, suffix = "temp_config")
        // 4、存DB的缓存路径
        val sink = StreamUtils.bufferedSink(StreamUtils.fileSink(File(path)))
        // The sink is closed even if the write fails. The exception then reaches parseConfig,
        // which returns null, and setVersion below is never reached.
        try {
            sink.write(payload)
            sink.flush()
        } finally {
            sink.close()
        }
        // 5、返回结果
        return newTrace(configName)
                .apply {
                    type = configType
                    this.version = version
                    this.path = path
                }
                .also {
                    // The new version is recorded only once the payload is on disk, through the
                    // returned bean's own dirConfig.
                    it.dirConfig.setVersion(configName, version)
                }
    }

    private var configName = ""

    private val lazyData by lazy {
        object : TypedLoader<InputStream, ConfigData>(this) {}
    }
}
