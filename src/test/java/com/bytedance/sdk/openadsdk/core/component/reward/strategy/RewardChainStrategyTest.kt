/*
 * Drives RewardChainStrategy over a session's stages: each execute shows the first stage that
 * applies, passing over stages without values or whose template fails to load, and a stage once
 * used is not shown again. The watched time given by setWatchedTime decides whether the
 * reduce-time stage applies: 10 of its 30 s duration does, 30 does not. Each result carries the
 * shown stage's type, or 0 with no dialog when nothing applies, and the dialog's buttons call back
 * into the WatchCallback.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.bytedance.sdk.openadsdk.core.model.AdSession
import com.bytedance.sdk.openadsdk.core.model.RewardStage
import com.bytedance.sdk.openadsdk.core.ugeno.TemplateServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RewardChainStrategyTest {

    private val server = TemplateServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Callback calls in order, with the reduce call carrying its seconds.
     */
    private val calls = mutableListOf<String>()
    private val callback = object : WatchCallback {
        override fun onContinueWatch() { calls += "continue" }
        override fun onExitWatch() { calls += "exit" }
        override fun onReduceTime(reduceTime: Int) { calls += "reduce $reduceTime" }
    }

    @After
    fun stop() = server.close()

    /**
     * Builds a stage from a template served under id; config null means the stage has no config.
     */
    private fun stage(type: Int, id: String, config: String?): RewardStage {
        // loaded ahead so the strategies' 500 ms wait is met from the loader's cache
        server.load(id, id)
        return RewardStage(type, id, server.info(id), config?.let { JSONObject(it) })
    }

    /**
     * Fails unless the latest dialog is actually showing.
     */
    private fun shown(): View {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog.window!!.decorView
    }

    private fun View.text(tag: String) = findViewWithTag<TextView>(tag).text.toString()

    @Test
    fun runsReduceTimeThenCouponAndSkipsStagesWithoutValues() {
        val reduce = stage(3, "reward_reduce_time", """{"reduce_time":5,"reduce_duration":30}""")
        val stages = arrayListOf(
            stage(5, "reward_red_packet", null), // the session has no red packet config
            reduce,
            stage(6, "reward_coupon", """{"coupon":{"amount":10,"threshold":50,"expire_time":"12:00"}}"""))
        // 10 watched seconds is below reduce_duration 30, so the reduce stage applies.
        val chain = RewardChainStrategy(activity, AdSession(stages, null)).apply { setWatchedTime(10) }

        // The first execute shows the reduce stage, type 3.
        assertEquals(3, chain.execute(callback).type)
        var view = shown()
        assertEquals("观看时长缩短 5s", view.text("reduce_time"))
        // Continuing reports onReduceTime(5) before onContinueWatch.
        view.findViewWithTag<View>("continue_watch").performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("reduce 5", "continue"), calls)
        // Marked used, so the next execute moves on to the coupon.
        assertTrue(reduce.isUsed)

        val coupon = chain.execute(callback)
        assertEquals(6, coupon.type)
        view = shown()
        // Amount, threshold and expire time each come from the coupon config.
        assertEquals("¥10", view.text("amount"))
        assertEquals("满50元可用", view.text("threshold"))
        assertEquals("有效期至12:00", view.text("expire_text"))
        // Exiting reports onExitWatch and dismisses the coupon dialog.
        view.findViewWithTag<View>("exit_watch").performClick()
        assertFalse(coupon.dialog.isShowing)
        assertEquals(listOf("reduce 5", "continue", "exit"), calls)
    }

    @Test
    fun showsAStageOfTypeFourWithItsConfigAfterAStageWhoseTemplateDoesNotLoad() {
        // The "missing" template gets a 404 and loads as null, so the chain moves on to the type 4
        // stage.
        val stages = arrayListOf(stage(1, "missing", null), stage(4, "reward_stage", """{"title":"下载应用"}"""))
        val result = RewardChainStrategy(activity, AdSession(stages, null)).execute(callback)
        assertEquals(4, result.type)
        val view = shown()
        assertEquals("下载应用", view.text("title"))
        view.findViewWithTag<View>("continue_watch").performClick()
        assertFalse(result.dialog.isShowing)
        assertEquals(listOf("continue"), calls)
    }

    @Test
    fun handsWatchedTimeToStagesAndFailsWhenNoneApplies() {
        val stages = arrayListOf(
            stage(3, "reward_reduce_time", """{"reduce_time":5,"reduce_duration":30}"""),
            stage(6, "reward_coupon", """{"coupon":{"amount":10}}"""))
        // At 30 watched seconds the reduce stage no longer applies, and the coupon with only an
        // amount does not show either.
        val chain = RewardChainStrategy(activity, AdSession(stages, null)).apply { setWatchedTime(30) }

        val result = chain.execute(callback)
        assertFalse(result.isSuccess)
        assertEquals(0, result.type)
        // No dialog is created at all when no stage applies.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
