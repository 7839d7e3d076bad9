package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.api.DataProvider
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import com.heytap.nearx.cloudconfig.bean.ConfigUtils
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.File

/** The provider of a file config (type 2): the stored file, once it can be read. */
class FileConfigProvider(private val trace: ConfigBean) : DataProvider<File> {
    override fun queryEntities(query: QueryParams): List<File> = storedFile(trace)

    override fun updateConfig(configId: String, type: Int, path: String) {
        // Only records type and path; the file is read at the next query.
        trace.type = type
        trace.path = path
    }
}

/** The provider of a zip config (type 3): the stored archive, once it can be read. */
class ZipConfigProvider(private val trace: ConfigBean) : DataProvider<File> {
    override fun queryEntities(query: QueryParams): List<File> = storedFile(trace)

    override fun updateConfig(configId: String, type: Int, path: String) {
        trace.type = type
        trace.path = path
    }
}

/**
 * Empty until the state is valid and the path names an existing regular file; a directory or
 * missing file gives nothing.
 */
private fun storedFile(trace: ConfigBean): List<File> =
    if (ConfigUtils.isValid(trace.state)) listOfNotNull(File(trace.path).takeIf { it.isFile }) else emptyList()
