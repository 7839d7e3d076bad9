/*
 * Checks that a region's brand name and the full brand list both equal brandLower decoded as
 * UTF-8.
 */
package app.brand

import org.junit.Assert.assertEquals
import org.junit.Test

class BrandUtilsTest {

    @Test
    fun everyRegionGetsTheDecodedDefaultBrand() {
        val expected = String(BrandNames.brandLower, Charsets.UTF_8)
        assertEquals(expected, getBrandName("IN"))
        assertEquals(listOf(expected), getBrandNames())
    }
}
