/*
 * Holds one domain entry; host, country code, area and tag carry field indexes for mapping from
 * config data, while state is a mutable field outside that mapping.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

data class DomainEntry(
        @FieldIndex(index = 2)
        val countryCode: String? = "",
        @FieldIndex(index = 1)
        val host: String = "",
        @FieldIndex(index = 3)
        val area: String = "",
        @FieldIndex(index = 4)
        val tag: String = "",
        var state: Int = 0
) {
    /**
     * Builds an entry with an empty tag.
     */
    constructor(countryCode: String? = "", host: String = "", area: String = "", state: Int = 0) : this(countryCode, host, area, "", state)

    override fun toString(): String {
        return "AreaHostEntity(countryCode=$countryCode, host=$host, area=$area, tag=$tag, state=$state)"
    }
}
