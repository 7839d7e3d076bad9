package org.cocos2dx.javascript

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import org.cocos2dx.javascript.ad.AdState
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {

    @Before
    fun clearScript() = Cocos2dxJavascriptJavaBridge.RECEIVED.clear()

    /**
     * setup() takes the activity through create, start and resume; the tests expect the first ads
     * to have loaded by the time it returns.
     */
    private fun start(intent: Intent = Intent()): AppActivity =
        Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()

    /**
     * Counts the GameLog entries whose message is exactly msg.
     */
    private fun logged(msg: String) = ShadowLog.getLogsForTag("GameLog").count { it.msg == msg }

    @Test
    fun bannerShowsAndLoadsAgainOnClickAndOnClose() {
        val activity = start()
        val banner = activity.mBannerAd.adView as ViewGroup
        assertTrue(banner.isShown)
        assertEquals(1, logged("onBannerAdShow"))

        banner.getChildAt(0).performClick() // the ad
        banner.getChildAt(1).performClick() // its close mark

        assertEquals(1, logged("onBannerAdClick"))
        assertEquals(1, logged("onBannerAdClose"))
        // Three ready reports: the first load, then one reload after the click and another after
        // the close.
        assertEquals(3, logged("onBannerAdReady"))
        assertTrue(banner.isShown)
    }

    @Test
    fun interstitialShowsWhenReadyAndHides() {
        val activity = start()
        assertEquals(AdState.AD_STATE_LOADED, activity.mInterstitialAdState)

        // The interstitial is already loaded, so asking to show it goes straight to SHOW.
        activity.loadInterstitialAd(true)
        assertEquals(AdState.AD_STATE_SHOW, activity.mInterstitialAdState)
        activity.hideInterstitialAdInternal()
        assertEquals(AdState.AD_STATE_HIDE, activity.mInterstitialAdState)

        AppActivity.showInterstitialAd() // the script asks again: a new one loads and shows
        assertEquals(AdState.AD_STATE_SHOW, activity.mInterstitialAdState)
    }

    @Test
    fun nativeIconKeepsFirstItemAndShowsWhenAsked() {
        val activity = start()
        assertEquals(AdState.AD_STATE_LOADED, activity.mNativeAdState)
        assertNull(activity.mNativeIconView)

        AppActivity.showNativeIconAd()
        val icon = activity.mNativeIconView
        assertTrue(icon.isShown)
        assertNotNull(icon.drawable)
        assertEquals(activity.mINativeAdData.title, icon.contentDescription)

        AppActivity.showNativeIconAd() // already shown: the next item loads and shows on arrival
        // The icon now describes the second native item.
        assertEquals("Native ad native #2", icon.contentDescription)
        assertEquals(AdState.AD_STATE_SHOW, activity.mNativeAdState)
    }

    @Test
    fun failedLoadsSetErrorAndNativeFallsBackToInterstitial() {
        val noNative = start(Intent().putExtra(AppActivity.EXTRA_NATIVE_POS_ID, ""))
        // The native load failed, and the activity is expected to show an interstitial instead.
        assertEquals(AdState.AD_STATE_ERROR, noNative.mNativeAdState)
        assertEquals(AdState.AD_STATE_SHOW, noNative.mInterstitialAdState)

        val noInterstitial = start(Intent().putExtra(AppActivity.EXTRA_INTERSTITIAL_POS_ID, ""))
        noInterstitial.loadInterstitialAd(true)
        assertEquals(AdState.AD_STATE_ERROR, noInterstitial.mInterstitialAdState)
    }

    @Test
    fun rewardVideoRewardsTellsTheScriptAndLoadsTheNextAfterClose() {
        val activity = start()
        assertEquals(AdState.AD_STATE_LOADED, activity.rewardedVideoAdState)

        AppActivity.showRewardVideoAd()
        // One show emits success and then fail to the script, in that order, before it returns.
        assertEquals(
            listOf("cc.game.emit('rewardedVideoAdSuccess')", "cc.game.emit('rewardedVideoAdFail')"),
            Cocos2dxJavascriptJavaBridge.RECEIVED,
        )
        val looper = shadowOf(Looper.getMainLooper())
        // The next load waits on the main looper: at 399 ms the ad is still SHOW, and the 400th ms
        // brings it to LOADED.
        looper.idleFor(Duration.ofMillis(399))
        assertEquals(AdState.AD_STATE_SHOW, activity.rewardedVideoAdState)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(AdState.AD_STATE_LOADED, activity.rewardedVideoAdState)
    }
}
