/*
 * Unpacks a downloaded gzip payload into the zip config file at the path for its id, version and
 * type 3, and reports steps 2, 3 and 4 to the request. Opening the result with ZipFile checks that
 * it is a readable archive before step 4 is reported.
 */
package com.heytap.nearx.cloudconfig.delay.store

import com.heytap.nearx.cloudconfig.api.ConfigLoadTask
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.StreamUtils
import com.heytap.nearx.cloudconfig.delay.DirConfig
import com.heytap.nearx.cloudconfig.trace.ConfigRequest
import java.io.File
import java.util.zip.ZipFile

/** Stores a zip config (type 3): unpacks the gzip payload into the config's archive and checks that it opens. */
internal class ConfigPatchTask(
    private val dirConfig: DirConfig,
    private val data: ConfigData,
    private val callback: ConfigRequest?
) : ConfigLoadTask {

    override fun execute(): String {
        // configInfo must be non-null, otherwise this throws before any step is reported.
        val info = data.configInfo!!
        val target = File(dirConfig.configPath(info.configId, info.version, 3))
        callback?.reportStep(2)
        try {
            StreamUtils.bufferedSink(StreamUtils.fileSink(target)).use { sink ->
                StreamUtils.gzipSource(StreamUtils.fileSource(File(data.compressedPath))).use { sink.writeAll(it) }
            }
            // The compressed file is deleted only after a full copy. On failure it is left in
            // place.
            File(data.compressedPath).delete()
            callback?.reportStep(3)
            ZipFile(target).close()
            // Step 4 carries the archive path and is reached only when the archive opens.
            callback?.reportStep(4, target.absolutePath)
        } catch (e: Exception) {
            callback?.reportError(e)
        }
        // The path is returned even after reportError, so the return value alone does not show
        // success.
        return target.absolutePath
    }
}
