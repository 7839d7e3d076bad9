/*
 * Keeps brand-related names as raw byte arrays rather than string literals. Only the public arrays
 * can be read from outside, and BrandStrings decodes brandLower from them.
 */
package app.brand

class BrandNames {

    companion object {

        private val osName = byteArrayOf(0x43, 0x6f, 0x6c, 0x6f, 0x72, 0x4f, 0x53)
        private val brandUpper = byteArrayOf(0x4f, 0x50, 0x50, 0x4f)
        val brandLower = byteArrayOf(0x6f, 0x70, 0x70, 0x6f)
        private val partnerName = byteArrayOf(0x6f, 0x6e, 0x65, 0x70, 0x6c, 0x75, 0x73)
        val shortName = byteArrayOf(0x6d, 0x6f, 0x62, 0x69)
        val vendorName = byteArrayOf(0x68, 0x65, 0x79, 0x74, 0x61, 0x70)

    }
}
