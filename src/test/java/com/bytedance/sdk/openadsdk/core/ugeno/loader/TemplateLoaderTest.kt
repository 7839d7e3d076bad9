/*
 * Checks that TemplateLoader downloads a template once, then returns the same cached object for
 * its key, and yields null when the server answers 404.
 */
package com.bytedance.sdk.openadsdk.core.ugeno.loader

import com.bytedance.sdk.openadsdk.core.ugeno.TemplateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateLoaderTest {

    @Test
    fun downloadsTemplateOnceThenServesItFromCacheAndGivesNullForMissingOne() {
        val server = TemplateServer()
        val template = server.load("loader_coupon", "reward_coupon")!!
        assertEquals("column", template.getString("type"))
        assertNull(server.load("loader_missing", "no_such_template"))
        server.close()
        // The server is already closed, so the same instance can only come from the loader's cache
        // under loader_coupon.
        assertSame(template, server.load("loader_coupon", "reward_coupon"))
    }
}
