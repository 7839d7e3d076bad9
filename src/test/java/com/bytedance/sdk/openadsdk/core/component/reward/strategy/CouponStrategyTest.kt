/*
 * Runs CouponStrategy for a type 6 stage and reads the validity text its dialog shows for configs
 * with neither, one or both of start_time and expire_time.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.bytedance.sdk.openadsdk.core.model.AdSession
import com.bytedance.sdk.openadsdk.core.model.RewardStage
import com.bytedance.sdk.openadsdk.core.ugeno.TemplateServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CouponStrategyTest {

    private val server = TemplateServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = server.close()

    /**
     * Preloads the template so the strategy's load is met from the loader's cache, then wraps the
     * coupon JSON under "coupon" and runs the strategy with no callback.
     */
    private fun expireText(coupon: String): String {
        server.load("reward_coupon", "reward_coupon")
        val config = JSONObject().put("coupon", JSONObject(coupon))
        val stage = RewardStage(6, "reward_coupon", server.info("reward_coupon"), config)
        CouponStrategy(activity, AdSession(arrayListOf(stage), null), stage).execute(null)
        // The dialog is posted to the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<TextView>("expire_text").text.toString()
    }

    @Test
    fun validityTextFollowsStartAndExpireTimes() {
        // With no times the default validity text is shown.
        assertEquals("领取当日起30分钟内有效", expireText("""{"amount":5,"threshold":20}"""))
        // A start_time alone fills the single-time text with that time.
        assertEquals("有效期至10:00", expireText("""{"amount":5,"threshold":20,"start_time":"10:00"}"""))
        assertEquals("有效期10:00至12:00", expireText("""{"amount":5,"threshold":20,"start_time":"10:00","expire_time":"12:00"}"""))
    }
}
