/*
 * Describes the device and app in an update check, with a Wire adapter over tags 1 to 8. The seven
 * string fields go through one list whose index i maps to tag i + 1. The integer versionCode at
 * tag 3 is handled apart from that list.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/** The device and app values of an update check (proto fields 1 to 8 in this order). */
data class ClientInfo(
    val deviceId: String? = null,
    val model: String? = null,
    val versionCode: Int? = null,
    val romVersion: String? = null,
    val region: String? = null,
    val osVersion: String? = null,
    val buildNumber: String? = null,
    val channel: String? = null
) {
    /**
     * The null at index 2 keeps positions aligned with tags. For example, channel at index 7 is
     * written with tag 8 and romVersion at index 3 with tag 4.
     */
    private fun strings() = listOf(deviceId, model, null, romVersion, region, osVersion, buildNumber, channel)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ClientInfo> = object : ProtoAdapter<ClientInfo>(FieldEncoding.LENGTH_DELIMITED, ClientInfo::class.java) {
            // Index 2 is counted as zero in the sum, and versionCode's size is added once in
            // front, so the total matches encode.
            override fun encodedSize(value: ClientInfo) = INT32.encodedSizeWithTag(3, value.versionCode) +
                value.strings().withIndex().sumOf { (i, s) -> if (i == 2) 0 else STRING.encodedSizeWithTag(i + 1, s) }

            override fun encode(writer: ProtoWriter, value: ClientInfo) {
                // Writes tags 1 to 8 in order, putting the INT32 versionCode in place of the null
                // at index 2.
                value.strings().forEachIndexed { i, s -> if (i == 2) INT32.encodeWithTag(writer, 3, value.versionCode) else STRING.encodeWithTag(writer, i + 1, s) }
            }

            override fun decode(reader: ProtoReader): ClientInfo {
                val strings = arrayOfNulls<String>(8)
                var versionCode: Int? = null
                reader.forEachTag { tag ->
                    when (tag) {
                        // This branch must come before the 1..8 range, because when takes the
                        // first match. Without that order, tag 3 would be read as a string.
                        3 -> versionCode = INT32.decode(reader)
                        in 1..8 -> strings[tag - 1] = STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // strings[2] is never filled here and is skipped.
                return ClientInfo(strings[0], strings[1], versionCode, strings[3], strings[4], strings[5], strings[6], strings[7])
            }

            override fun redact(value: ClientInfo) = value
        }
    }
}
