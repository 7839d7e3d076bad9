/*
 * Covers TtSplashAd, TtRewardVideoLoader and TtFeedAdLoader against a local CreativeServer, with
 * TTAdSdk initialised in setUp. AdListener callbacks and AdEventListener events both append to the
 * one heard list, so the assertions also fix how the two interleave. AdStatsReporter events go to
 * stats instead. The splash, reward and feed factories build each adapter on a fresh TTAdNative.
 * reward can take another host or, given null, the application. feed forwards loaded items into
 * the caller's list and failures into heard.
 */
package com.ixtavio.mobad.toutiao

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import adserver.CreativeServer
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.ixtavio.cmn.an.transactivity.api.TransActivity
import com.ixtavio.mobad.ad.listener.AdEventListener
import com.ixtavio.mobad.ad.listener.AdListener
import com.ixtavio.mobad.ad.nativead.AdItem
import com.ixtavio.mobad.ad.nativead.AdRequest
import com.ixtavio.mobad.ad.nativead.NativeAdData
import com.ixtavio.mobad.ad.nativead.NativeAdInteractionListener
import com.ixtavio.mobad.ad.nativead.NativeVideoListener
import com.ixtavio.mobad.ad.privacy.PrivacyInfo
import com.ixtavio.mobad.ad.splash.SplashAdConfig
import com.ixtavio.mobad.ad.splash.SplashParams
import com.ixtavio.mobad.ad.stats.AdStatsReporter
import com.ixtavio.mobad.gdt.idleMain
import com.ixtavio.mobad.gdt.text
import com.ixtavio.mobad.gdt.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TtSplashRewardFeedTest {
    private lateinit var server: CreativeServer
    private lateinit var activity: Activity
    private val heard = mutableListOf<String>()
    private val stats = mutableListOf<String>()
    /**
     * Keeps only the event name, plus code and first when present, e.g. "click true" or "load_fail
     * 20001".
     */
    private val reporter = AdStatsReporter { event, fields -> stats += listOfNotNull(event, fields["code"], fields["first"]).joinToString(" ") }

    private val listener = object : AdListener {
        override fun onLoaded(postId: Int) { heard += "loaded $postId" }
        override fun onFailed(postId: Int, code: Int, msg: String) { heard += "failed $code" }
        override fun onExposed(postId: Int) { heard += "exposed" }
        override fun onClicked(postId: Int) { heard += "clicked" }
        override fun onClosed(postId: Int) { heard += "closed" }
        override fun onVideoComplete() { heard += "complete" }
        override fun onReward(postId: Int, vararg extras: Any?) { heard += "reward" }
        override fun onPlayError(postId: Int, msg: String) { heard += "play error" }
    }
    private val events = object : AdEventListener {
        override fun onLoadStart() { heard += "start" }
        override fun onLoadSuccess(posId: String, requestId: String, costMs: Long, ecpm: Int) { heard += "success $requestId" }
        override fun onLoadFail(posId: String, requestId: String, code: Int, costMs: Long) { heard += "fail $code" }
        // showType is recorded so the splash test can see the value given to setShowType reach
        // onShow.
        override fun onShow(posId: String, requestId: String, first: Boolean, showType: Int) { heard += "show $first $showType" }
        override fun onClick(posId: String, requestId: String, interactionType: String, first: Boolean) { heard += "click $interactionType $first" }
        override fun onClose(posId: String, requestId: String) { heard += "close" }
    }

    @Before
    fun setUp() {
        server = CreativeServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TTAdSdk.setInitSuccess(true)
    }

    @After
    fun tearDown() = server.close()

    /**
     * The 4 in SplashAdConfig is the id every AdListener callback echoes, as in "loaded 4".
     */
    private fun splash(codeId: String) =
        TtSplashAd(activity, "pos", codeId, false, SplashParams(3000, null), TTAdNative(activity), SplashAdConfig(4, listener), events)

    private fun reward(codeId: String, host: Activity? = activity) =
        TtRewardVideoLoader(host ?: activity.application, "pos", codeId, true, 7, TTAdNative(activity), listener, reporter)

    /**
     * Loaded items go through AdRequest.LoadListener into the caller's list, while failures go to
     * heard as "failed code".
     */
    private fun feed(codeId: String, items: MutableList<AdItem>) = TtFeedAdLoader(activity, "feed", codeId, TTAdNative(activity), 100, 200, null,
        AdRequest(object : AdRequest.LoadListener {
            override fun onLoaded(loaded: List<AdItem>) { items += loaded }
            override fun onFailed(code: Int, msg: String) { heard += "failed $code" }
        }), PrivacyInfo(), reporter)

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun splashShowsViewAndLogoThenReportsShowClickAndCloseHalfASecondAfterTheClick() {
        val ad = splash("5001")
        ad.load("req")
        idleMain()
        val container = ad.view as ViewGroup
        // Child 1 of the splash container holds the logo, which must have a background loaded from
        // assets.
        assertNotNull("logo from assets", container.getChildAt(1).background)
        // Set before the container is attached, so onShow reports type 2.
        ad.setShowType(2)
        activity.setContentView(container)
        idleMain()
        container.text("Splash of 5001").performClick()
        // At 499 ms after the click only the click has been heard; the close follows once the
        // clock reaches 500 ms.
        idleFor(499)
        assertEquals("clicked", heard.last())
        idleFor(1)
        // On load, the listener's loaded comes before the success event, but for show, click and
        // close the event entry comes just before the listener's.
        assertEquals(listOf("start", "loaded 4", "success req", "show true 2", "exposed", "click web true", "clicked", "close", "closed"), heard)
    }

    @Test
    fun splashFailuresCarrySdkAndMappedCodesAndNotInitFailsAfterTheWait() {
        splash("abc").load("unknown")
        idleMain()
        TTAdSdk.setInitSuccess(false)
        splash("5001").load("not init")
        // The not-initialised splash fails only after a wait, so the test waits for the sixth
        // entry rather than idling once.
        waitFor { heard.size == 6 }
        // Each splash failure gives the SDK code to onLoadFail and the mapped code to onFailed:
        // 20001 becomes 10001, and -20001 becomes -1.
        assertEquals(listOf("start", "fail 20001", "failed 10001", "start", "fail -20001", "failed -1"), heard)
    }

    @Test
    fun rewardVideoShowsInTheActivityAndReportsRewardFirstClickAndClose() {
        val ad = reward("3001")
        ad.load("req")
        idleMain()
        // isReady must already be true once loading has idled, before show is called.
        assertTrue(ad.isReady && ad.show(activity))
        val box = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!
        repeat(2) { box.text("Download").performClick() }
        box.text("×").performClick()
        idleMain()
        assertEquals(listOf("loaded 7", "exposed", "complete", "reward", "clicked", "clicked", "closed"), heard)
        // The reward statistic lands between show and the first click.
        assertEquals(listOf("load_success", "show", "reward", "click true", "click false", "close"), stats)
        // a reward that fails the SDK's verification is not granted
        heard.clear()
        // Code 3000 gives the unverified case: heard stops at complete, with no reward, and the
        // test never closes that dialog.
        val unverified = reward("3000")
        unverified.load("req")
        idleMain()
        assertTrue(unverified.show(activity))
        assertEquals(listOf("loaded 7", "exposed", "complete"), heard)
    }

    @Test
    fun rewardWithoutActivityShowsInTransitActivityAndAFinishingActivityGivesPlayError() {
        val ad = reward("3001", host = null)
        ad.load("req")
        idleMain()
        // With no Activity, show returns true and starts an intent on the application; the test
        // builds TransActivity from that intent to host the video.
        assertTrue(ad.show(null))
        val transit = Robolectric.buildActivity(TransActivity::class.java, shadowOf(activity.application).nextStartedActivity).setup()
        // Stopping the transit activity finishes it.
        transit.stop()
        assertTrue(transit.get().isFinishing)
        val finishing = Robolectric.buildActivity(Activity::class.java).setup().get().apply { finish() }
        val other = reward("3002", finishing)
        other.load("req")
        idleMain()
        // Showing into a finishing activity still loads but reports a play error instead of
        // exposure.
        other.show(finishing)
        assertEquals(listOf("loaded 7", "exposed", "complete", "reward", "loaded 7", "play error"), heard)
    }

    @Test
    fun nativeFeedAdBindsViewsMediaAndComplianceAndHearsShowAndClickOnce() {
        val items = mutableListOf<AdItem>()
        feed("2005", items).load("req")
        idleMain()
        val data = items[0] as NativeAdData
        // For code 2005 three items come back; the first has material type 13, video duration
        // 15500 and one icon URL from the server.
        assertEquals(listOf(3, "Ad 2005#0", "Download", 13, 15500, "App 2005", CreativeServer.url("tt/2005/0/icon.png"), true),
            listOf(items.size, data.title, data.buttonText, data.materialType, data.videoDuration, data.complianceInfo.appName, data.iconList.single().url, data.isVideoAd))
        val container = FrameLayout(activity)
        val views = List(4) { TextView(activity).also { container.addView(it) } }
        val media = FrameLayout(activity).also { container.addView(it) }
        // This first bind, made before bindView, is expected to give video error 10210; the later
        // start and complete also come through this listener, since the second bind passes null.
        data.bindMediaView(activity, media, object : NativeVideoListener {
            override fun onVideoStart() { heard += "video start" }
            override fun onVideoComplete() { heard += "video complete" }
            override fun onError(code: Int, msg: String) { heard += "video error $code" }
        })
        idleMain()
        data.setInteractionListener(object : NativeAdInteractionListener {
            override fun onAdShow() { heard += "ad show" }
            override fun onAdClick() { heard += "ad click" }
        })
        // Only views[0] is registered as a click view: two clicks on it give one "ad click" in
        // heard but two click statistics, first true then false.
        data.bindView(activity, container, listOf(views[0]))
        data.bindMediaView(activity, media, null)
        // Clicking views[1] starts an activity on the privacy URL and calls onAction(view),
        // recorded as "compliance".
        data.bindComplianceView(activity, listOf(views[1]), object : NativeAdData.ComplianceCallback {
            override fun onAction() {}
            override fun onAction(view: View) { heard += "compliance" }
        }, listOf(views[2]), null)
        activity.setContentView(container)
        repeat(2) { views[0].performClick() }
        views[1].performClick()
        idleMain()
        assertEquals(CreativeServer.url("tt/2005/0/privacy"), shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("video error 10210", "ad show", "video start", "video complete", "compliance", "ad click"), heard)
        assertEquals(listOf("load_success", "show", "click true", "click false"), stats)
        val images = mutableListOf<AdItem>()
        feed("2003", images).load("req")
        idleMain()
        // Code 2003 returns image ads, so isVideoAd is false.
        assertEquals(false, (images[0] as NativeAdData).isVideoAd)
    }

    @Test
    fun rewardAndFeedFailuresCarryMappedCodesAndSdkCodesInTheStatistics() {
        reward("abc").load("unknown")
        feed("abc", mutableListOf()).load("unknown")
        idleMain()
        TTAdSdk.setInitSuccess(false)
        feed("2001", mutableListOf()).load("not init")
        // The feed load without init fails after the wait, with mapped -1 in the callback and
        // -20001 in the statistic.
        idleFor(6000)
        assertEquals(listOf("failed 10001", "failed 10001", "failed -1"), heard)
        assertEquals(listOf("load_fail 20001", "load_fail 20001", "load_fail -20001"), stats)
    }
}
