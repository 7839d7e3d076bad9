/*
 * Runs RedPacketStrategy for a type 5 stage whose amount comes only from the session's
 * RedPacketConfig, since the stage's own config is null, and checks the dialog it shows.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.bytedance.sdk.openadsdk.core.model.AdSession
import com.bytedance.sdk.openadsdk.core.model.RedPacketConfig
import com.bytedance.sdk.openadsdk.core.model.RewardStage
import com.bytedance.sdk.openadsdk.core.ugeno.TemplateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RedPacketStrategyTest {

    private val server = TemplateServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = server.close()

    /**
     * Preloads the template so the strategy's load is answered from the loader's cache.
     */
    private fun execute(amount: String, callback: WatchCallback? = null): RewardResult {
        server.load("reward_red_packet", "reward_red_packet")
        val stage = RewardStage(5, "reward_red_packet", server.info("reward_red_packet"), null)
        return RedPacketStrategy(activity, AdSession(arrayListOf(stage), RedPacketConfig(amount)), stage).execute(callback)
    }

    /**
     * Idles the main looper so the posted dialog is shown, then returns its decor view for tag
     * lookups.
     */
    private fun shown(): View {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun showsSessionAmountWithUnitAndContinues() {
        var continued = false
        // Only onContinueWatch matters here; the other callbacks do nothing.
        val result = execute("1.5", object : WatchCallback {
            override fun onContinueWatch() { continued = true }
            override fun onExitWatch() {}
            override fun onReduceTime(reduceTime: Int) {}
        })
        // The result's type echoes the stage type.
        assertEquals(5, result.type)
        val view = shown()
        assertEquals("1.5", view.findViewWithTag<TextView>("red_pack_amount").text.toString())
        assertEquals(View.VISIBLE, view.findViewWithTag<View>("unit").visibility)
        // Continuing must both dismiss the dialog and call onContinueWatch.
        view.findViewWithTag<View>("continue_watch").performClick()
        assertFalse(result.dialog.isShowing)
        assertEquals(true, continued)
    }

    @Test
    fun zeroAmountFailsButOtherZeroSpellingShowsWithoutUnit() {
        // An amount of exactly "0" fails the strategy.
        assertFalse(execute("0").isSuccess)
        // "0.00" is not rejected in the same way: the dialog is shown, with the unit hidden.
        execute("0.00")
        assertEquals(View.GONE, shown().findViewWithTag<View>("unit").visibility)
    }
}
