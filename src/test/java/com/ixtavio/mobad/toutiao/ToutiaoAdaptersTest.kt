/*
 * Exercises the TikTok and Tt adapters (feed and express banners, interstitial and full-screen
 * video) against a local CreativeServer, each built on a TTAdNative for the test activity. setUp
 * switches TTAdSdk's init flag on, and tests that cover the not-initialised path switch it off.
 * Banner events arrive through BannerAdHost.Callback and video events through AdCallback. Both
 * append short strings to heard, while AdStatsReporter events go to stats, so each test asserts
 * one ordered list. The video tests share showAndUse, which opens the ad's dialog, taps its
 * Download text twice and closes it with ×.
 */
package com.ixtavio.mobad.toutiao

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.ImageView
import adserver.CreativeServer
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.ixtavio.mobad.ad.banner.AdSizeInfo
import com.ixtavio.mobad.ad.callback.AdCallback
import com.ixtavio.mobad.ad.config.AdParams
import com.ixtavio.mobad.ad.privacy.PrivacyInfo
import com.ixtavio.mobad.ad.stats.AdStatsReporter
import com.ixtavio.mobad.core.loader.TemplateLoader
import com.ixtavio.mobad.gdt.all
import com.ixtavio.mobad.gdt.idleMain
import com.ixtavio.mobad.gdt.notFoundServer
import com.ixtavio.mobad.gdt.text
import com.ixtavio.mobad.gdt.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToutiaoAdaptersTest {
    private lateinit var server: CreativeServer
    private lateinit var activity: Activity
    private val heard = mutableListOf<String>()
    private val stats = mutableListOf<String>()

    private val bannerCallback = object : BannerAdHost.Callback {
        override fun isDestroyed() = false
        override fun onLoadSuccess(posId: String, id: String, costMs: Long) { heard += "loaded $id" }
        // Records both the SDK code and the mapped code, e.g. "failed 20001 10001", so tests can
        // check the mapping itself.
        override fun onLoadFailed(posId: String, id: String, code: Int, mappedCode: Int, costMs: Long, msg: String) { heard += "failed $code $mappedCode" }
        override fun onAdShow(posId: String, id: String) { heard += "show" }
        // trim drops the trailing space when interactionType is empty, leaving a plain "click".
        override fun onAdClick(posId: String, id: String, interactionType: String) { heard += "click $interactionType".trim() }
        override fun onAdClose(posId: String, id: String) { heard += "close" }
    }
    private val videoCallback = object : AdCallback {
        override fun onLoaded(postId: Int) { heard += "loaded $postId" }
        override fun onFailed(postId: Int, code: Int, msg: String) { heard += "failed $code" }
        override fun onExposed(postId: Int) { heard += "exposed" }
        override fun onClicked(postId: Int) { heard += "clicked" }
        override fun onClosed(postId: Int) { heard += "closed" }
        override fun onVideoComplete() { heard += "complete" }
    }
    /**
     * listOfNotNull leaves out absent fields: a click with first=true becomes "click true", and an
     * event with neither code nor first stays bare, e.g. "show".
     */
    private val reporter = AdStatsReporter { event, fields -> stats += listOfNotNull(event, fields["code"], fields["first"]).joinToString(" ") }

    @Before
    fun setUp() {
        server = CreativeServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TTAdSdk.setInitSuccess(true)
    }

    @After
    fun tearDown() = server.close()

    private fun feedBanner(codeId: String) =
        TikTokBannerAd(activity, "pos", codeId, TTAdNative(activity), TemplateLoader(activity), null, PrivacyInfo(), bannerCallback)

    private fun expressBanner(codeId: String) =
        TtBannerAd(activity, "pos", 360, AdSizeInfo(600, 100), codeId, TTAdNative(activity), false, bannerCallback)

    private fun interstitial(codeId: String) = TikTokInterstitialAd(activity, "pos", codeId, 3, TTAdNative(activity), AdParams(videoCallback), reporter)

    private fun fullScreenVideo(codeId: String) = TtFullScreenVideoAd(activity, "pos", codeId, true, 5, TTAdNative(activity), videoCallback, reporter)

    /**
     * Advances the main looper clock by ms and runs the work due by then; the interstitial tests
     * use it to step through timed waits for SDK init.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Shows a loaded video ad, taps its download bar twice and closes it. */
    private fun showAndUse(show: () -> Boolean) {
        assertTrue(show())
        idleMain()
        val box = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!
        // Two taps, so the second click can be seen reported to statistics with first=false.
        repeat(2) { box.text("Download").performClick() }
        box.text("×").performClick()
        idleMain()
    }

    @Test
    fun feedBannerRendersGroupTemplateAndReportsShowClickComplianceAndClose() {
        val banner = feedBanner("9004")
        banner.load("req", SystemClock.elapsedRealtime())
        waitFor { heard.isNotEmpty() }
        activity.setContentView(banner.view)
        idleMain()
        val template = (banner.view as ViewGroup).getChildAt(0)
        // The group template for code 9004 renders three images.
        assertEquals(3, template.all<ImageView>().size)
        template.performClick()
        // The 隐私 text starts an activity on the privacy URL, and the 权限 text opens an alert dialog
        // whose message lists permissions such as CAMERA; neither adds anything to heard.
        template.text("隐私").performClick()
        template.text("权限").performClick()
        template.text("×").performClick()
        assertEquals(listOf("loaded req", "show", "click", "close"), heard)
        assertEquals(CreativeServer.url("tt/9004/0/privacy"), shadowOf(activity).nextStartedActivity.dataString)
        val permissions = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(permissions, permissions.contains("android.permission.CAMERA: Camera"))
        banner.destroy()
        // destroy empties both the banner's view and the template it held.
        assertEquals(listOf(0, 0), listOf((banner.view as ViewGroup).childCount, (template as ViewGroup).childCount))
    }

    @Test
    fun feedBannerFailuresCarrySdkAndMappedCodes() {
        // Each failing load gives a different pair: an unknown code maps SDK 20001 to 10001, and
        // code 9005 gives 10004 on both sides.
        feedBanner("abc").load("unknown code", 0)
        feedBanner("9005").load("video mode", 0)
        idleMain()
        TTAdSdk.setInitSuccess(false)
        // No idling follows this load, so the not-initialised failure (-20001 mapped to -1) must
        // be reported during the load call itself.
        feedBanner("9004").load("not init", 0)
        assertEquals(listOf("failed 20001 10001", "failed 10004 10004", "failed -20001 -1"), heard)
    }

    @Test
    fun expressBannerLoadsOnBidPriceAndReportsShowClickAndDislike() {
        val banner = expressBanner("8001")
        // For the express banner, setBidPrice starts the load, and the price string becomes the id
        // echoed as "loaded 120".
        banner.setBidPrice("120", 0)
        waitFor { heard.isNotEmpty() }
        activity.setContentView(banner.view)
        idleMain()
        val view = (banner.view as ViewGroup).getChildAt(0)
        view.all<ImageView>().single().performClick()
        view.text("×").performClick()
        // The image click is reported with interaction type download.
        assertEquals(listOf("loaded 120", "show", "click download", "close"), heard)
    }

    @Test
    fun expressBannerFailsAtOnceWithoutInitAndMapsLoadAndRenderErrors() {
        TTAdSdk.setInitSuccess(false)
        val banner = expressBanner("abc")
        // With init off, setBidPrice fails at once: heard is checked with no idling in between.
        banner.setBidPrice("1", 0)
        assertEquals(listOf("failed -20001 -1"), heard)
        TTAdSdk.setInitSuccess(true)
        banner.setBidPrice("2", 0)
        idleMain()
        val missing = notFoundServer()
        System.setProperty(CreativeServer.PROPERTY, "http://127.0.0.1:${missing.address.port}/")
        try {
            // With the server property aimed at a not-found server, the express load fails with
            // SDK code 107 mapped to 10000.
            expressBanner("8001").setBidPrice("3", 0)
            waitFor { heard.size == 3 }
        } finally {
            missing.stop(0)
        }
        assertEquals(listOf("failed -20001 -1", "failed 20001 10001", "failed 107 10000"), heard)
    }

    @Test
    fun interstitialWaitsForInitThenLoadsShowsAndReportsFirstClickAndClose() {
        TTAdSdk.setInitSuccess(false)
        val ad = interstitial("7001")
        ad.load("req")
        // With init off, 1200 ms of idling produces no callback, so the interstitial keeps waiting
        // rather than failing.
        idleFor(1200)
        assertEquals(emptyList<String>(), heard)
        TTAdSdk.setInitSuccess(true)
        // Once init succeeds, a further 600 ms is enough for the pending load to finish before
        // show.
        idleFor(600)
        showAndUse { ad.show(activity) }
        assertEquals(listOf("loaded 3", "exposed", "clicked", "clicked", "closed"), heard)
        // These statistics carry no channel; only the click entries add the first flag.
        assertEquals(listOf("load_success", "show", "click true", "click false", "close"), stats)
    }

    @Test
    fun fullScreenVideoLoadsShowsAndReportsCompleteClickAndClose() {
        val ad = fullScreenVideo("6001")
        ad.load("req")
        idleMain()
        showAndUse { ad.show(activity) }
        // The full-screen video also reports complete, between exposure and the first click.
        assertEquals(listOf("loaded 5", "exposed", "complete", "clicked", "clicked", "closed"), heard)
    }

    @Test
    fun videoLoadFailuresCarryMappedCodesAndSdkCodesInTheStatistics() {
        TTAdSdk.setInitSuccess(false)
        interstitial("7001").load("never initialised")
        // Held for 6000 ms without init, the interstitial load gives up: the callback gets mapped
        // -1 while the statistic keeps -20001.
        idleFor(6000)
        TTAdSdk.setInitSuccess(true)
        interstitial("abc").load("unknown code")
        fullScreenVideo("abc").load("unknown code")
        idleMain()
        assertEquals(listOf("failed -1", "failed 10001", "failed 10001"), heard)
        assertEquals(listOf("load_fail -20001", "load_fail 20001", "load_fail 20001"), stats)
    }
}
