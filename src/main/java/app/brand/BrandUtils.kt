package app.brand

private fun decodeBytes(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

/**
 * The region is ignored, so this always returns the default brand.
 */
fun getBrandName(region: String): String {
    return BrandStrings.defaultBrand
}

fun getBrandNames(): List<String> {
    return listOf(
        BrandStrings.defaultBrand,
    )
}
