/*
 * Serves three reward templates from a local TemplateServer, builds a session of red packet,
 * reduce time and coupon stages, and creates the package-private chain strategy through reflection
 * in a Robolectric activity. Each execute returns a result, and the main looper is then idled so
 * that the stage's dialog is attached. The visible texts of the dialog's decor view are printed,
 * and the continue or exit button, found by its view tag, is clicked. The callback only prints
 * which way the chain reported back.
 */
package examples

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.sdk.openadsdk.core.component.reward.strategy.BaseRewardStrategy
import com.bytedance.sdk.openadsdk.core.component.reward.strategy.WatchCallback
import com.bytedance.sdk.openadsdk.core.model.AdSession
import com.bytedance.sdk.openadsdk.core.model.RewardStage
import com.bytedance.sdk.openadsdk.core.ugeno.TemplateServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs a reward chain (red packet, reduce time, coupon) twice against templates served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RewardStrategyExample {

    /**
     * Walks the view tree depth first and collects the text of each visible TextView. A hidden
     * TextView is dropped, but the children of a hidden group are still walked, since groups
     * aren't checked for visibility.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun run() {
        TemplateServer().use { server ->
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // Each stage pairs a number and a template id with the server's info for that
            // template. The reduce time and coupon stages also carry JSON parameters: 5 and 30 for
            // reduce time, and an amount of 10 with a threshold of 50 for the coupon.
            val stages = arrayListOf(
                RewardStage(5, "reward_red_packet", server.info("reward_red_packet"), null),
                RewardStage(3, "reward_reduce_time", server.info("reward_reduce_time"), JSONObject("""{"reduce_time":5,"reduce_duration":30}""")),
                RewardStage(6, "reward_coupon", server.info("reward_coupon"), JSONObject("""{"coupon":{"amount":10,"threshold":50}}""")))
            // Each template is loaded on the server under its own id before the chain can ask for
            // it.
            stages.forEach { server.load(it.templateId, it.templateId) }
            val callback = object : WatchCallback {
                override fun onContinueWatch() = println("callback: continue watching")
                override fun onExitWatch() = println("callback: exit")
                override fun onReduceTime(reduceTime: Int) = println("callback: reduce time by $reduceTime s")
            }
            // The chain class is package-private: its caller, the reward video page, sits in its package.
            val chain = Class.forName("com.bytedance.sdk.openadsdk.core.component.reward.strategy.RewardChainStrategy")
                .getDeclaredConstructor(Activity::class.java, AdSession::class.java)
                .apply { isAccessible = true }
                .newInstance(activity, AdSession(stages, null)) as BaseRewardStrategy
            chain.setWatchedTime(10)
            // No red packet in the session: that stage is passed over; reduce time is used once.
            for (button in listOf("continue_watch", "exit_watch")) {
                val result = chain.execute(callback)
                // Idling runs the work that execute posted to the main looper, so the latest
                // dialog read next is the one this stage showed.
                shadowOf(Looper.getMainLooper()).idle()
                val view = ShadowDialog.getLatestDialog().window!!.decorView
                println("stage ${result.type} shown ${result.isSuccess}: ${texts(view)}; pressing $button")
                // Clicking the tagged button answers the stage's dialog. The loop then executes
                // the chain again and uses the exit button on the next stage.
                view.findViewWithTag<View>(button).performClick()
            }
        }
    }
}
