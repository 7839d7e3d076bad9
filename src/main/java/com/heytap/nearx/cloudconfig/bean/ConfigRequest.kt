/*
 * Carries one config's id and stored version in an update check, with a Wire adapter over tag 1
 * (string) and tag 2 (int32). The request adapter uses this adapter once per list element under
 * its own tag 1.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/** One config asked for in an update check: its id and the version stored here (proto: 1 id, 2 version). */
data class ConfigRequest(val configId: String? = null, val version: Int? = null) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ConfigRequest> = object : ProtoAdapter<ConfigRequest>(FieldEncoding.LENGTH_DELIMITED, ConfigRequest::class.java) {
            // A null field adds zero bytes. This size must equal what encode writes, since it
            // becomes the element's length prefix.
            override fun encodedSize(value: ConfigRequest) =
                STRING.encodedSizeWithTag(1, value.configId) + INT32.encodedSizeWithTag(2, value.version)

            override fun encode(writer: ProtoWriter, value: ConfigRequest) {
                STRING.encodeWithTag(writer, 1, value.configId)
                INT32.encodeWithTag(writer, 2, value.version)
            }

            override fun decode(reader: ProtoReader): ConfigRequest {
                var configId: String? = null
                var version: Int? = null
                // A repeated tag keeps the last value. Unknown tags are read past, so extra fields
                // from the server do not stop decoding.
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> configId = STRING.decode(reader)
                        2 -> version = INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ConfigRequest(configId, version)
            }

            override fun redact(value: ConfigRequest) = value
        }
    }
}
