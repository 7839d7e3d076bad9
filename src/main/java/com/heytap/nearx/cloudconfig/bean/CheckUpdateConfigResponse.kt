/*
 * Holds the server's answer to an update check and its Wire adapter over three tags: status code
 * (1), the product's max version (2) and repeated config items (3). The fields are private and
 * read through getters. code and maxVersion stay null when their tag is absent, but decode always
 * builds a list of items, which is empty when no tag 3 arrived. Encoding treats a null items list
 * as empty, so nothing is written for it.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/** The answer to an update check (proto fields 1 to 3): status code, the product's max version, the configs. */
class CheckUpdateConfigResponse(
    private val code: Int? = null,
    private val maxVersion: Int? = null,
    private val items: List<ConfigItem>? = null
) {
    fun getCode() = code
    fun getMaxVersion() = maxVersion
    fun getItems() = items

    override fun toString() = "CheckUpdateConfigResponse(code=$code, maxVersion=$maxVersion, items=$items)"

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigResponse> =
            object : ProtoAdapter<CheckUpdateConfigResponse>(FieldEncoding.LENGTH_DELIMITED, CheckUpdateConfigResponse::class.java) {
                // A null code or maxVersion adds zero bytes, and null items counts as an empty
                // list, so the size matches what encode writes.
                override fun encodedSize(value: CheckUpdateConfigResponse) =
                    INT32.encodedSizeWithTag(1, value.code) + INT32.encodedSizeWithTag(2, value.maxVersion) +
                        ConfigItem.ADAPTER.asRepeated().encodedSizeWithTag(3, value.items ?: emptyList())

                override fun encode(writer: ProtoWriter, value: CheckUpdateConfigResponse) {
                    INT32.encodeWithTag(writer, 1, value.code)
                    INT32.encodeWithTag(writer, 2, value.maxVersion)
                    ConfigItem.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.items ?: emptyList())
                }

                override fun decode(reader: ProtoReader): CheckUpdateConfigResponse {
                    var code: Int? = null
                    var maxVersion: Int? = null
                    val items = ArrayList<ConfigItem>()
                    // Each tag 3 appends one item in arrival order. A repeated tag 1 or 2 keeps
                    // the last value, and unknown tags are skipped.
                    reader.forEachTag { tag ->
                        when (tag) {
                            1 -> code = INT32.decode(reader)
                            2 -> maxVersion = INT32.decode(reader)
                            3 -> items.add(ConfigItem.ADAPTER.decode(reader))
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return CheckUpdateConfigResponse(code, maxVersion, items)
                }

                // Returns the value unchanged, so no field is redacted.
                override fun redact(value: CheckUpdateConfigResponse) = value
            }
    }
}
