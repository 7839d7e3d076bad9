/*
 * Drives the game activity under Robolectric the way its script would. One instance is set up, and
 * the static native icon, interstitial and reward video calls are made. The interstitial is hidden
 * in between, and the main looper is advanced before the three ad states are printed again. A
 * second instance is started with an empty native slot id, and then the GameLog tag and the
 * bridge's RECEIVED list are printed.
 */
package examples

import android.content.Intent
import android.os.Looper
import org.cocos2dx.javascript.AppActivity
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Starts the game's AppActivity, asks for each ad as the game's script would, and prints what the script received. */
@RunWith(RobolectricTestRunner::class)
class AppActivityExample {

    private fun states(a: AppActivity) =
        "interstitial=${a.mInterstitialAdState} native=${a.mNativeAdState} rewardVideo=${a.rewardedVideoAdState}"

    @Test
    fun run() {
        val game = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        println("started: ${states(game)}")
        AppActivity.showNativeIconAd()
        AppActivity.showInterstitialAd()
        game.hideInterstitialAdInternal()
        AppActivity.showRewardVideoAd()
        // Advancing the main looper by 400 ms of clock time lets work that the calls above posted
        // there, delayed or not, run before the states are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        println("after the script's asks: ${states(game)}")

        println("starting again with an empty native slot id:")
        // The same activity class is started again, with the native slot id extra set to an empty
        // string, to show which state it starts in.
        val noNative = Robolectric.buildActivity(
            AppActivity::class.java, Intent().putExtra(AppActivity.EXTRA_NATIVE_POS_ID, "")
        ).setup().get()
        println("started: ${states(noNative)}")

        println("game log:")
        ShadowLog.getLogsForTag("GameLog").forEach { println("  ${it.msg}") }
        println("the game's script received:")
        Cocos2dxJavascriptJavaBridge.RECEIVED.forEach { println("  $it") }
    }
}
