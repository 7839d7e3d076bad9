/*
 * Holds one config entry of an update check's answer, with private fields read through getters.
 * Its Wire adapter maps six tags: the string id and URL at 1 and 4, and the integers at 2, 3, 5
 * and 6. Decoding stores the integers in an array indexed by their tag number. toString leaves out
 * dataVersion.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * One config of an update check's answer (proto fields 1 to 6): its id, type (1 database,
 * 2 file, 3 zip), version (0 stopped, -1 deleted, -2 unknown), download URL, network type
 * (1: Wi-Fi only) and data version.
 */
class ConfigItem(
    private val configId: String? = null,
    private val type: Int? = null,
    private val version: Int? = null,
    private val url: String? = null,
    private val networkType: Int? = null,
    private val dataVersion: Int? = null
) {
    fun getConfigId() = configId
    fun getType() = type
    fun getVersion() = version
    fun getUrl() = url
    fun getNetworkType() = networkType
    fun getDataVersion() = dataVersion

    override fun toString() = "ConfigItem(configId=$configId, type=$type, version=$version, url=$url, networkType=$networkType)"

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ConfigItem> = object : ProtoAdapter<ConfigItem>(FieldEncoding.LENGTH_DELIMITED, ConfigItem::class.java) {
            // Each null field adds zero bytes, matching encode.
            override fun encodedSize(value: ConfigItem) = STRING.encodedSizeWithTag(1, value.configId) +
                INT32.encodedSizeWithTag(2, value.type) + INT32.encodedSizeWithTag(3, value.version) +
                STRING.encodedSizeWithTag(4, value.url) + INT32.encodedSizeWithTag(5, value.networkType) +
                INT32.encodedSizeWithTag(6, value.dataVersion)

            override fun encode(writer: ProtoWriter, value: ConfigItem) {
                STRING.encodeWithTag(writer, 1, value.configId)
                INT32.encodeWithTag(writer, 2, value.type)
                INT32.encodeWithTag(writer, 3, value.version)
                STRING.encodeWithTag(writer, 4, value.url)
                INT32.encodeWithTag(writer, 5, value.networkType)
                INT32.encodeWithTag(writer, 6, value.dataVersion)
            }

            override fun decode(reader: ProtoReader): ConfigItem {
                var id: String? = null
                var url: String? = null
                // Size 7 lets tags 2 to 6 index the array directly. Slots 0, 1 and 4 stay unused.
                val ints = arrayOfNulls<Int>(7)
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> id = STRING.decode(reader)
                        4 -> url = STRING.decode(reader)
                        // Uses the tag as the index. For example, version (tag 3) goes to ints[3]
                        // and networkType (tag 5) to ints[5]. A repeated tag keeps the last value.
                        2, 3, 5, 6 -> ints[tag] = INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // A missing tag leaves its slot null, so the matching getter returns null rather
                // than 0.
                return ConfigItem(id, ints[2], ints[3], url, ints[5], ints[6])
            }

            override fun redact(value: ConfigItem) = value
        }
    }
}
