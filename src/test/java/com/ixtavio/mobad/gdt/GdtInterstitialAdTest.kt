/*
 * Drives GdtInterstitialAd against a local CreativeServer under Robolectric. Every
 * InterstitialCallback event goes into heard and every AdStatsReporter event into stats, each as a
 * short string, so a test can compare a whole ordered sequence in one assertion. Each test builds
 * an ad through load(), waits for the first callback, then shows it in a Robolectric activity and
 * inspects the latest dialog. setUp starts the server and the activity before every test, and
 * tearDown closes the server after it.
 */
package com.ixtavio.mobad.gdt

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import adserver.CreativeServer
import com.ixtavio.mobad.ad.interstitial.AdConfig
import com.ixtavio.mobad.ad.interstitial.InterstitialCallback
import com.ixtavio.mobad.ad.stats.AdStatsReporter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GdtInterstitialAdTest {
    private lateinit var server: CreativeServer
    private lateinit var activity: Activity
    /**
     * Ordered callback log compared as a whole list, so a missing, extra or reordered event fails
     * the assertion.
     */
    private val heard = mutableListOf<String>()
    private val stats = mutableListOf<String>()

    private val callback = object : InterstitialCallback {
        override fun onLoaded(postId: Int) { heard += "loaded $postId" }
        override fun onFailed(postId: Int, code: Int, msg: String) { heard += "failed $code" }
        override fun onExposed(postId: Int) { heard += "exposed" }
        override fun onClicked(postId: Int) { heard += "clicked" }
        override fun onClosed(postId: Int) { heard += "closed" }
    }
    /**
     * Flattens each statistic to one string: a click keeps only its first flag, a load failure
     * only its code, and any other event only its channel field, so load_success becomes
     * "load_success gdt".
     */
    private val reporter = AdStatsReporter { event, fields ->
        stats += when (event) {
            "click" -> "click first=${fields["first"]}"
            "load_fail" -> "load_fail ${fields["code"]}"
            else -> "$event ${fields["channel"]}"
        }
    }

    @Before
    fun setUp() {
        server = CreativeServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    private fun load(posId: String, fullScreen: Boolean = false): GdtInterstitialAd {
        // The fifth argument, 7, is the id every callback echoes back, as in "loaded 7";
        // fullScreen is copied into a fresh AdConfig.
        val ad = GdtInterstitialAd(activity, "unit", "slot", posId, 7, callback, reporter, AdConfig().apply { this.fullScreen = fullScreen })
        ad.load("token")
        return ad
    }

    @Test
    fun halfScreenAdLoadsShowsAndReportsFirstClickAndClose() {
        val ad = load("2004")
        waitFor { heard.isNotEmpty() }
        assertTrue(ad.show(activity))
        idleMain()
        val dialog = ShadowDialog.getLatestDialog()
        // Half-screen mode sizes the dialog window to half the display height, using integer
        // division.
        assertEquals(activity.resources.displayMetrics.heightPixels / 2, dialog.window!!.attributes.height)
        val box = dialog.findViewById<ViewGroup>(android.R.id.content)!!
        val image = box.all<ImageView>().single()
        // Two taps on the single image both reach the callback, but only the first is reported to
        // statistics with first=true.
        image.performClick()
        image.performClick()
        box.text("×").performClick()
        idleMain()
        assertEquals(listOf("loaded 7", "exposed", "clicked", "clicked", "closed"), heard)
        assertEquals(listOf("load_success gdt", "exposure gdt", "click first=true", "click first=false", "close gdt"), stats)
    }

    @Test
    fun fullScreenConfigLoadsAndShowsOverTheWholeScreen() {
        val ad = load("2004", fullScreen = true)
        waitFor { heard.isNotEmpty() }
        ad.show(activity)
        idleMain()
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ShadowDialog.getLatestDialog().window!!.attributes.height)
        assertEquals(listOf("loaded 7", "exposed"), heard)
    }

    @Test
    fun failuresCarryConvertedCodesAndStatistics() {
        // A non-numeric posId fails with callback code 10001 while the statistic records code
        // 5004.
        load("abc")
        waitFor { heard.isNotEmpty() }
        val missing = notFoundServer()
        // With the server property aimed at a server that answers not found, the second load fails
        // with callback code 10004 and statistic code -1.
        System.setProperty(CreativeServer.PROPERTY, "http://127.0.0.1:${missing.address.port}/")
        try {
            load("2004")
            waitFor { heard.size == 2 }
        } finally {
            missing.stop(0)
        }
        assertEquals(listOf("failed 10001", "failed 10004"), heard)
        assertEquals(listOf("load_fail 5004", "load_fail -1"), stats)
    }

    @Test
    fun nothingReachesTheCallbackAfterDestroy() {
        val ad = load("2004")
        waitFor { heard.isNotEmpty() }
        ad.show(activity)
        idleMain()
        ad.destroy()
        idleMain()
        // destroy closes the shown ad: the statistics see it, the callback does not
        assertEquals("close gdt", stats.last())
        assertEquals(listOf("loaded 7", "exposed"), heard)
        // After destroy the ad reports an ecpm of 0.
        assertEquals(0, ad.ecpm)
    }
}
