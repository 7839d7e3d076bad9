/*
 * Decodes the stored brand bytes to a UTF-8 string on every access, and returns it either alone or
 * as a one-item list.
 */
package app.brand

private fun decodeBytes(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

object BrandStrings {
    /** Decoded at run time from [BrandNames]' bytes. */
    val defaultBrand: String
        get() = decodeBytes(BrandNames.brandLower)
}

/**
 * region is not read.
 */
fun getBrandName(region: String): String {
    return BrandStrings.defaultBrand
}

fun getBrandNames(): List<String> {
    return listOf(
        BrandStrings.defaultBrand,
    )
}
