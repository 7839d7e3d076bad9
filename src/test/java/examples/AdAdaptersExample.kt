/*
 * Runs every adapter once in a single Robolectric test against one CreativeServer, printing what
 * each heard instead of asserting. use closes the server at the end. The GdtBannerAd and
 * GdtInterstitialAd helpers run first, and TTAdSdk's init flag is set only afterwards, before the
 * banner, video and splash/reward/feed helpers built on TTAdNative. Each helper keeps its own
 * heard list and shares the one activity. It loads and waits or idles, then attaches or shows the
 * ad. It clicks and closes it through visible text such as × and Download, then destroys or
 * releases it and prints the log.
 */
package examples

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import adserver.CreativeServer
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.ixtavio.cmn.an.transactivity.api.TransActivity
import com.ixtavio.mobad.ad.banner.AdSizeInfo
import com.ixtavio.mobad.ad.callback.AdCallback
import com.ixtavio.mobad.ad.config.AdParams
import com.ixtavio.mobad.ad.interstitial.AdConfig
import com.ixtavio.mobad.ad.interstitial.InterstitialCallback
import com.ixtavio.mobad.ad.listener.AdEventListener
import com.ixtavio.mobad.ad.listener.AdListener
import com.ixtavio.mobad.ad.nativead.AdItem
import com.ixtavio.mobad.ad.nativead.AdRequest
import com.ixtavio.mobad.ad.nativead.NativeAdData
import com.ixtavio.mobad.ad.nativead.NativeAdInteractionListener
import com.ixtavio.mobad.ad.splash.SplashAdConfig
import com.ixtavio.mobad.ad.splash.SplashParams
import com.ixtavio.mobad.ad.privacy.PrivacyInfo
import com.ixtavio.mobad.ad.stats.AdStatsReporter
import com.ixtavio.mobad.core.TemplateReporter
import com.ixtavio.mobad.core.loader.TemplateLoader
import com.ixtavio.mobad.gdt.BannerCallback
import com.ixtavio.mobad.gdt.GdtBannerAd
import com.ixtavio.mobad.gdt.GdtInterstitialAd
import com.ixtavio.mobad.gdt.all
import com.ixtavio.mobad.gdt.idleMain
import com.ixtavio.mobad.gdt.text
import com.ixtavio.mobad.gdt.tree
import com.ixtavio.mobad.gdt.waitFor
import com.ixtavio.mobad.toutiao.BannerAdHost
import com.ixtavio.mobad.toutiao.TikTokBannerAd
import com.ixtavio.mobad.toutiao.TikTokInterstitialAd
import com.ixtavio.mobad.toutiao.TtBannerAd
import com.ixtavio.mobad.toutiao.TtFeedAdLoader
import com.ixtavio.mobad.toutiao.TtFullScreenVideoAd
import com.ixtavio.mobad.toutiao.TtRewardVideoLoader
import com.ixtavio.mobad.toutiao.TtSplashAd
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Loads and shows each joined ad adapter's ad against the local creative server, taps it, closes
 * it, and prints what its listener heard.
 */
@RunWith(RobolectricTestRunner::class)
class AdAdaptersExample {

    @Test
    fun run() {
        // use closes the server even when a helper throws.
        CreativeServer.start().use {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            gdtBanner(activity)
            gdtInterstitial(activity)
            // Set only after the GDT helpers; while it is false the TTAdNative-based adapters fail
            // their loads with SDK code -20001.
            TTAdSdk.setInitSuccess(true)
            pangleBanners(activity)
            pangleVideos(activity)
            pangleSplashRewardFeed(activity)
        }
    }

    private fun pangleSplashRewardFeed(activity: Activity) {
        val heard = mutableListOf<String>()
        val events = object : AdEventListener {
            override fun onLoadStart() { heard += "splash onLoadStart" }
            override fun onLoadSuccess(posId: String, requestId: String, costMs: Long, ecpm: Int) { heard += "splash onLoadSuccess($requestId, ecpm $ecpm)" }
            override fun onLoadFail(posId: String, requestId: String, code: Int, costMs: Long) { heard += "splash onLoadFail($code)" }
            override fun onShow(posId: String, requestId: String, first: Boolean, showType: Int) { heard += "splash onShow(first $first)" }
            override fun onClick(posId: String, requestId: String, interactionType: String, first: Boolean) { heard += "splash onClick($interactionType)" }
            override fun onClose(posId: String, requestId: String) { heard += "splash onClose" }
        }
        val listener = object : AdListener {
            override fun onLoaded(postId: Int) { heard += "onLoaded($postId)" }
            override fun onFailed(postId: Int, code: Int, msg: String) { heard += "onFailed($postId, $code)" }
            override fun onExposed(postId: Int) { heard += "onExposed($postId)" }
            override fun onClicked(postId: Int) { heard += "onClicked($postId)" }
            override fun onClosed(postId: Int) { heard += "onClosed($postId)" }
            override fun onVideoComplete() { heard += "onVideoComplete" }
            override fun onReward(postId: Int, vararg extras: Any?) { heard += "onReward($postId)" }
            override fun onPlayError(postId: Int, msg: String) { heard += "onPlayError($postId, $msg)" }
        }
        // SplashAdConfig's 4 is the id the listener echoes; splash events and listener callbacks
        // share heard, so their interleaving shows in the printout.
        val splash = TtSplashAd(activity, "splash", "5001", false, SplashParams(3000, null), TTAdNative(activity), SplashAdConfig(4, listener), events)
        splash.load("req-4")
        idleMain()
        activity.setContentView(splash.view)
        splash.view.text("Splash of 5001").performClick()
        // The splash close follows its click after 500 ms of looper time, so idling exactly 500 ms
        // lets the close arrive before destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        splash.destroy()

        // Reporter shared by the reward and feed loaders; it logs only each event's slot field.
        val stats = AdStatsReporter { event, fields -> heard += "stats $event ${fields["slot"]}" }
        // Built on the application rather than the activity, so show(null) has to go through
        // TransActivity.
        val reward = TtRewardVideoLoader(activity.application, "reward-video", "3001", true, 7, TTAdNative(activity), listener, stats)
        reward.load("req-5")
        idleMain()
        reward.show(null)
        // show(null) starts an intent on the application, and building TransActivity from that
        // intent lets the reward dialog appear.
        Robolectric.buildActivity(TransActivity::class.java, shadowOf(activity.application).nextStartedActivity).setup()
        val box = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!
        box.text("Download").performClick()
        box.text("×").performClick()
        idleMain()
        reward.destroy()

        val items = mutableListOf<AdItem>()
        // Code 2003 returns image ads, so the printed line reports an image count for a non-video
        // ad.
        val feed = TtFeedAdLoader(activity, "feed", "2003", TTAdNative(activity), 100, 200, null, AdRequest(object : AdRequest.LoadListener {
            override fun onLoaded(loaded: List<AdItem>) { items += loaded }
            override fun onFailed(code: Int, msg: String) { heard += "feed onFailed($code)" }
        }), PrivacyInfo(), stats)
        feed.load("req-6")
        idleMain()
        val ad = items[0] as NativeAdData
        val container = FrameLayout(activity)
        val button = TextView(activity).apply { text = ad.buttonText }
        container.addView(button)
        ad.setInteractionListener(object : NativeAdInteractionListener {
            override fun onAdShow() { heard += "feed onAdShow" }
            override fun onAdClick() { heard += "feed onAdClick" }
        })
        // Only the button is passed as a click view, so it is the view whose performClick is
        // reported.
        ad.bindView(activity, container, listOf<View>(button))
        activity.setContentView(container)
        button.performClick()
        idleMain()
        println("Pangle feed: ${items.size} ads, first \"${ad.title}\", material ${ad.materialType}, ${ad.imageList.size} images, app ${ad.complianceInfo.appName}")
        println("Pangle splash (4), reward video (7) and native feed heard:")
        heard.forEach { println("  $it") }
    }

    private fun pangleBanners(activity: Activity) {
        val heard = mutableListOf<String>()
        val callback = object : BannerAdHost.Callback {
            override fun isDestroyed() = false
            override fun onLoadSuccess(posId: String, id: String, costMs: Long) { heard += "onLoadSuccess($posId, $id)" }
            override fun onLoadFailed(posId: String, id: String, code: Int, mappedCode: Int, costMs: Long, msg: String) { heard += "onLoadFailed($code, $mappedCode, $msg)" }
            override fun onAdShow(posId: String, id: String) { heard += "onAdShow($posId)" }
            override fun onAdClick(posId: String, id: String, interactionType: String) { heard += "onAdClick($posId, \"$interactionType\")" }
            override fun onAdClose(posId: String, id: String) { heard += "onAdClose($posId)" }
        }
        val feed = TikTokBannerAd(activity, "feed-banner", "9004", TTAdNative(activity), TemplateLoader(activity), null, PrivacyInfo(), callback)
        feed.load("req-2", SystemClock.elapsedRealtime())
        // Waiting for the first entry before starting the express banner keeps the two load
        // outcomes in order in heard.
        waitFor { heard.isNotEmpty() }
        val express = TtBannerAd(activity, "express-banner", 360, AdSizeInfo(600, 100), "8001", TTAdNative(activity), false, callback)
        // setBidPrice starts the express banner's load, and its price string comes back as the id
        // in onLoadSuccess, here 150.
        express.setBidPrice("150", 0)
        waitFor { heard.size == 2 }
        for (banner in listOf(feed.view, express.view)) {
            activity.setContentView(banner)
            idleMain()
            val ad = (banner as ViewGroup).getChildAt(0)
            // The first view in the tree with a click listener is tapped, which works for both
            // banner layouts without naming a view.
            ad.tree().first { it.hasOnClickListeners() }.performClick()
            ad.text("×").performClick()
        }
        println("Pangle feed banner shows ${(feed.view as ViewGroup).getChildAt(0).all<ImageView>().size} images, ecpm ${feed.ecpm}")
        feed.destroy()
        // The express banner is let go with release, the feed banner with destroy.
        express.release()
        println("Pangle banner callbacks heard: $heard")
    }

    private fun pangleVideos(activity: Activity) {
        val heard = mutableListOf<String>()
        val callback = object : AdCallback {
            override fun onLoaded(postId: Int) { heard += "onLoaded($postId)" }
            override fun onFailed(postId: Int, code: Int, msg: String) { heard += "onFailed($code, $msg)" }
            override fun onExposed(postId: Int) { heard += "onExposed($postId)" }
            override fun onClicked(postId: Int) { heard += "onClicked($postId)" }
            override fun onClosed(postId: Int) { heard += "onClosed($postId)" }
            override fun onVideoComplete() { heard += "onVideoComplete" }
        }
        val stats = AdStatsReporter { event, fields -> heard += "stats $event ${fields["slot"]}" }
        // 2 and 3 are the ids echoed in heard; both ads share one callback and one reporter, so
        // one log holds both in order.
        val interstitial = TikTokInterstitialAd(activity, "interstitial", "7001", 2, TTAdNative(activity), AdParams(callback), stats)
        val video = TtFullScreenVideoAd(activity, "full-screen-video", "6001", true, 3, TTAdNative(activity), callback, stats)
        // Each pair holds an ad and a lambda that shows it, so one loop loads, shows, taps and
        // closes both.
        for ((ad, show) in listOf(interstitial to { interstitial.show(activity) }, video to { video.show(activity) })) {
            ad.load("req-3")
            idleMain()
            show()
            idleMain()
            val box = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!
            box.text("Download").performClick()
            box.text("×").performClick()
            idleMain()
            // Destroyed after its dialog closes and before the next ad in the loop loads.
            ad.destroy()
        }
        println("Pangle interstitial (2) and full-screen video (3) heard:")
        heard.forEach { println("  $it") }
    }

    private fun gdtBanner(activity: Activity) {
        val heard = mutableListOf<String>()
        val listener = object : BannerCallback.Listener {
            override fun isDestroyed() = false
            override fun onLoaded(slotId: String, requestId: String, costMs: Long) { heard += "onLoaded($slotId, $requestId)" }
            override fun onFailed(slotId: String, requestId: String, code: Int, costMs: Long, msg: String) { heard += "onFailed($code, $msg)" }
            override fun onExposed(slotId: String, requestId: String) { heard += "onExposed" }
            override fun onClicked(slotId: String, requestId: String) { heard += "onClicked" }
            override fun onClosed(slotId: String, requestId: String) { heard += "onClosed" }
        }
        // The template reporter writes template events into the same heard list as the banner
        // listener.
        val banner = GdtBannerAd(activity, "1003", PrivacyInfo(), "banner-slot", TemplateLoader(activity),
            TemplateReporter { id, event -> heard += "template $id: $event" }, listener)
        banner.load("req-1", SystemClock.elapsedRealtime())
        // Waits for either outcome, so a failed load still reaches the print lines.
        waitFor { heard.any { it.startsWith("onLoaded") || it.startsWith("onFailed") } }
        activity.setContentView(banner.view)
        idleMain()
        val template = (banner.view as ViewGroup).getChildAt(0)
        // The title is found by the creative text the server serves for code 1003, so this line
        // needs that text in the template.
        println("GDT banner shows ${template.all<ImageView>().size} images, title \"${template.text("Ad 1003#0").text}\", ecpm ${banner.ecpm}")
        template.performClick()
        template.text("×").performClick()
        banner.destroy()
        println("GDT banner listener heard: $heard")
    }

    private fun gdtInterstitial(activity: Activity) {
        val heard = mutableListOf<String>()
        val callback = object : InterstitialCallback {
            override fun onLoaded(postId: Int) { heard += "onLoaded($postId)" }
            override fun onFailed(postId: Int, code: Int, msg: String) { heard += "onFailed($code, $msg)" }
            override fun onExposed(postId: Int) { heard += "onExposed" }
            override fun onClicked(postId: Int) { heard += "onClicked" }
            override fun onClosed(postId: Int) { heard += "onClosed" }
        }
        // Prints the whole fields map, so every statistic's keys and values appear in the log.
        val stats = AdStatsReporter { event, fields -> heard += "stats $event $fields" }
        // A default AdConfig gives the half-screen dialog; 1 is the id echoed in onLoaded.
        val ad = GdtInterstitialAd(activity, "unit", "interstitial-slot", "2004", 1, callback, stats, AdConfig())
        ad.load("token-1")
        waitFor { heard.any { it.startsWith("onLoaded") || it.startsWith("onFailed") } }
        ad.show(activity)
        idleMain()
        val box = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!
        // The dialog's single ImageView is the clickable creative.
        box.all<ImageView>().single().performClick()
        box.text("×").performClick()
        idleMain()
        ad.destroy()
        println("GDT interstitial callback heard:")
        heard.forEach { println("  $it") }
    }
}
