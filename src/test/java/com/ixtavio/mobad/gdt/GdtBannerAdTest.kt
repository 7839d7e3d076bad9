/*
 * Loads banner ads through a local creative server and checks what the listener and the template
 * reporter hear. Each test gets a new server and activity. load() creates an ad with slot "slot"
 * and request id "req" and starts loading it; waitFor then runs the main looper until enough has
 * been heard, since downloads finish on other threads. The tests use a different position id for
 * each outcome. The listener returns the destroyed flag from isDestroyed, and the destroy test
 * sets that flag around each destroy().
 */
package com.ixtavio.mobad.gdt

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.ImageView
import adserver.CreativeServer
import com.ixtavio.mobad.ad.privacy.PrivacyInfo
import com.ixtavio.mobad.core.TemplateReporter
import com.ixtavio.mobad.core.loader.TemplateLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GdtBannerAdTest {
    private lateinit var server: CreativeServer
    private lateinit var activity: Activity
    /**
     * Each callback is added as a short string, so a test compares the whole sequence at once.
     */
    private val heard = mutableListOf<String>()
    /**
     * Template id and event, such as "2046 render_success".
     */
    private val templateEvents = mutableListOf<String>()
    private var destroyed = false

    private val listener = object : BannerCallback.Listener {
        override fun isDestroyed() = destroyed
        override fun onLoaded(slotId: String, requestId: String, costMs: Long) { heard += "loaded $slotId $requestId" }
        override fun onFailed(slotId: String, requestId: String, code: Int, costMs: Long, msg: String) { heard += "failed $code" }
        override fun onExposed(slotId: String, requestId: String) { heard += "exposed" }
        override fun onClicked(slotId: String, requestId: String) { heard += "clicked" }
        override fun onClosed(slotId: String, requestId: String) { heard += "closed" }
    }

    @Before
    fun setUp() {
        server = CreativeServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    private fun load(posId: String, loader: TemplateLoader = TemplateLoader(activity)): GdtBannerAd {
        val ad = GdtBannerAd(activity, posId, PrivacyInfo(), "slot", loader,
            TemplateReporter { id, event -> templateEvents += "$id $event" }, listener)
        ad.load("req", SystemClock.elapsedRealtime())
        return ad
    }

    @Test
    fun groupBannerRendersAndReportsExposureClickPrivacyAndClose() {
        val ad = load("1003")
        waitFor { heard.isNotEmpty() }
        assertEquals(listOf("loaded slot req"), heard)
        assertEquals(listOf("2046 render_success"), templateEvents)
        // The ad view holds the rendered template as its first child.
        val template = (ad.view as ViewGroup).getChildAt(0)
        assertEquals(3, template.all<ImageView>().size)
        // Exposure is heard only after the view is attached and the looper idles, which puts it
        // before the click.
        activity.setContentView(ad.view)
        idleMain()
        template.performClick()
        template.text("隐私").performClick()
        // The privacy text starts an ACTION_VIEW activity and adds nothing to heard.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        template.text("×").performClick()
        assertEquals(listOf("loaded slot req", "exposed", "clicked", "closed"), heard)
        // A rendered ad carries a positive ecpm.
        assertTrue(ad.ecpm > 0)
    }

    @Test
    fun failuresCarryConvertedSdkCodesAndTemplateCodes() {
        load("abc")
        waitFor { heard.isNotEmpty() }
        load("1002")
        // Each failed load adds exactly one entry, so the size counts loads.
        waitFor { heard.size == 2 }
        // the cache is cleared once the images are downloaded, before the render task is posted
        load("1004", object : TemplateLoader(activity) {
            // Delegates every callback to the original and overrides only onLoadSuccess, which
            // deletes the image cache first.
            override fun load(items: MutableList<Item>, callback: Callback) = super.load(items, object : Callback by callback {
                override fun onLoadSuccess() {
                    File(activity.cacheDir, "template_images").deleteRecursively()
                    callback.onLoadSuccess()
                }
            })
        })
        waitFor { heard.size == 3 }
        // no ad (5004) converts to no fill; a video pattern has no template; a missing image fails the render
        assertEquals(listOf("failed 10001", "failed 10004", "failed 10004"), heard)
    }

    @Test
    fun nothingFiresAfterDestroy() {
        // Destroyed with the flag set before its load can answer; nothing is heard from it.
        val early = load("1001")
        destroyed = true
        early.destroy()
        idleMain()
        // Cleared so the second ad's load is heard.
        destroyed = false
        val shown = load("1004")
        waitFor { heard.isNotEmpty() }
        val template = (shown.view as ViewGroup).getChildAt(0) as ViewGroup
        // The close view is taken before destroy, while the template still has its children.
        val close = template.text("×")
        destroyed = true
        shown.destroy()
        activity.setContentView(shown.view)
        idleMain()
        // Clicking close after destroy adds no "closed" entry.
        close.performClick()
        assertEquals(listOf("loaded slot req"), heard)
        // the template is destroyed and the container emptied
        assertEquals(listOf(0, 0), listOf((shown.view as ViewGroup).childCount, template.childCount))
        // A destroyed ad reports ecpm 0.
        assertEquals(0, shown.ecpm)
    }
}
