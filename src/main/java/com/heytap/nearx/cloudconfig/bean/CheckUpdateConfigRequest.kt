/*
 * Defines the request body of an update check and its Wire protobuf adapter, which writes and
 * reads four fields by tag: repeated config requests (1), product id (2), client info (3) and an
 * extension map (4). encodedSize and encode must list the same tags with the same adapters,
 * because Wire writes the size as a length prefix before the bytes that encode produces. Decoding
 * gathers repeated and map entries across the whole stream, so one field may arrive split over
 * several tags, and it skips unknown tags.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/** An update check: the configs asked for, the product, the client and extra match values (proto fields 1 to 4). */
data class CheckUpdateConfigRequest(
    val configRequests: List<ConfigRequest> = emptyList(),
    val productId: String? = null,
    val clientInfo: ClientInfo? = null,
    val extensions: Map<String, String> = emptyMap()
) {
    companion object {
        /**
         * Writes each map entry as its own nested key/value message under tag 4, so a map of three
         * entries gives three tag-4 records.
         */
        private val EXTENSIONS = ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING)

        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigRequest> =
            object : ProtoAdapter<CheckUpdateConfigRequest>(FieldEncoding.LENGTH_DELIMITED, CheckUpdateConfigRequest::class.java) {
                // Sums each field's tagged size. A null productId or clientInfo, an empty list and
                // an empty map each add zero bytes, just as encode writes nothing for them.
                override fun encodedSize(value: CheckUpdateConfigRequest) =
                    ConfigRequest.ADAPTER.asRepeated().encodedSizeWithTag(1, value.configRequests) +
                        STRING.encodedSizeWithTag(2, value.productId) +
                        ClientInfo.ADAPTER.encodedSizeWithTag(3, value.clientInfo) +
                        EXTENSIONS.encodedSizeWithTag(4, value.extensions)

                override fun encode(writer: ProtoWriter, value: CheckUpdateConfigRequest) {
                    ConfigRequest.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.configRequests)
                    STRING.encodeWithTag(writer, 2, value.productId)
                    ClientInfo.ADAPTER.encodeWithTag(writer, 3, value.clientInfo)
                    EXTENSIONS.encodeWithTag(writer, 4, value.extensions)
                }

                override fun decode(reader: ProtoReader): CheckUpdateConfigRequest {
                    val requests = ArrayList<ConfigRequest>()
                    var productId: String? = null
                    var clientInfo: ClientInfo? = null
                    val extensions = LinkedHashMap<String, String>()
                    // Tag 1 appends one request per record, so the list keeps wire order. Tag 4
                    // entries are merged, and a later duplicate key overwrites an earlier one. A
                    // repeated tag 2 or 3 keeps the last value.
                    reader.forEachTag { tag ->
                        when (tag) {
                            1 -> requests.add(ConfigRequest.ADAPTER.decode(reader))
                            2 -> productId = STRING.decode(reader)
                            3 -> clientInfo = ClientInfo.ADAPTER.decode(reader)
                            4 -> extensions.putAll(EXTENSIONS.decode(reader))
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return CheckUpdateConfigRequest(requests, productId, clientInfo, extensions)
                }

                // Returns the value unchanged, so no field is redacted.
                override fun redact(value: CheckUpdateConfigRequest) = value
            }
    }
}
