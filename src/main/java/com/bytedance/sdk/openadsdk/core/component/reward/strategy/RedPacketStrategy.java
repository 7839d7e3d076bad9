/*
 * Shows a red-packet reward dialog from a remote template when the ad session carries a red-packet
 * amount. The amount comes from the session's RedPacketConfig rather than from the stage config.
 * execute stops at once when hasAmount fails; otherwise it loads the template and waits up to 500
 * ms. The load callback passes the amount and a unit flag to the template, builds the view and
 * competes with execute for the shared finished flag, so the dialog is posted for display only
 * when the callback wins. Template buttons dismiss the dialog and forward to the watch callback.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.adsdk.ugeno.core.EventListener;
import com.bytedance.adsdk.ugeno.core.UgenEvent;
import com.bytedance.sdk.openadsdk.core.model.AdSession;
import com.bytedance.sdk.openadsdk.core.model.RedPacketConfig;
import com.bytedance.sdk.openadsdk.core.model.RewardStage;
import com.bytedance.sdk.openadsdk.core.ugeno.loader.TemplateLoader;
import com.bytedance.sdk.openadsdk.core.ugeno.request.TemplateRequest;
import com.bytedance.sdk.openadsdk.core.widget.CommonDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红包奖励
 */
public class RedPacketStrategy extends BaseRewardStrategy {

    /**
     * The amount is kept as the config's string and sent to the template unchanged; it stays null
     * when the session has no red-packet config.
     */
    String amount;

    RedPacketStrategy(Activity activity, AdSession adSession, RewardStage adInfo) {
        super(activity, adSession, adInfo);
        // Read from the session, not from adInfo, so the amount does not depend on the stage's own
        // config.
        RedPacketConfig localConfig = this.adSession.getRedPacketConfig();
        if (localConfig == null) return;
        this.amount = localConfig.getAmount();

    }

    @Override
    protected int getType() {
        // Type code 5, matching the case in RewardChainStrategy that builds this class.
        return 5;
    }

    @Override
    public RewardResult execute(WatchCallback watchCallback) {
        // A missing, empty or "0" amount ends here with an unsuccessful result and no template
        // request.
        if (!hasAmount()) return new RewardResult(false, 0, "");
        final CommonDialog dialog = new CommonDialog(this.activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final FrameLayout layout = new FrameLayout(activity);
        // Any dismissal releases the inherited renderer and detaches its listener, so template
        // events stop.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (renderer != null) {
                    renderer.release();
                    renderer.setEventListener(null);
                }
            }
        });

        TemplateRequest builder = new TemplateRequest();
        builder.setTemplateId(this.adInfo.getTemplateId());
        builder.setTemplateInfo(this.adInfo.getTemplateInfo());
        // The template id also serves as the cache key.
        builder.setCacheKey(this.adInfo.getTemplateId());

        final CountDownLatch latch = new CountDownLatch(1);
        TemplateLoader.load(builder, new TemplateLoader.LoadCallback() {
            @Override
            public void onLoaded(final JSONObject result) {
                // A load that arrives after execute has returned is dropped.
                if (finished.get()) return;
                if (result == null) {
                    // A failure is stored without claiming finished; execute then claims the flag
                    // and returns this result.
                    RedPacketStrategy.this.result = new RewardResult(false, 0, "");
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("red_pack_amount", amount);
                        // is_display_unit is true only when the amount parses as a non-zero
                        // number: "1.5" gives true, "0.00" gives false, and a non-numeric "abc"
                        // stays false while its text is still sent.
                        boolean isDisplayUnit = false;
                        try {
                            double value = Double.parseDouble(amount);
                            isDisplayUnit = value != 0;
                        } catch (NumberFormatException e) {
                        }

                        jsonObject.put("is_display_unit", isDisplayUnit);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Events with no params are ignored; unknown type values fall through with no
                    // action.
                    final View customView = createTemplateView(result, jsonObject, new EventListener() {
                        @Override
                        public void onEvent(UgenEvent event, EventListener.Source source, final EventListener.Callback callback) {
                            if (event.getParams() == null) return;
                            switch (event.getParams().optString("type")) {
                                case "continue_watch":
                                    dialog.dismiss();
                                    if (watchCallback != null)
                                        watchCallback.onContinueWatch();
                                    break;
                                case "exit_watch":
                                    dialog.dismiss();
                                    if (watchCallback != null)
                                        watchCallback.onExitWatch();
                                    break;
                            }
                        }
                    });

                    // Claims the result first; once execute has stopped waiting, nothing is shown.
                    if (!finished.compareAndSet(false, true)) return;
                    // With a null view the result is still successful and carries the dialog, but
                    // nothing is shown.
                    if (customView != null) {
                        // Display is posted to the UI thread through the decor view, after this
                        // callback returns.
                        RedPacketStrategy.this.activity.getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                layout.addView(customView);
                                layoutDialog(dialog, customView, 0.55f);
                                dialog.setContentLayout(layout);
                                dialog.show();
                            }
                        });
                    }
                    // Stored before countDown, so an unbounded wait in execute sees it.
                    RedPacketStrategy.this.result = new RewardResult(true, getType(), adInfo.getTemplateId(), dialog);
                }
                latch.countDown();

            }
        });

        // 等待模板加载结果，最多 500 毫秒
        try {
            // On timeout or interrupt this.result is whatever an earlier step set; whichever side
            // claims finished first decides the outcome.
            latch.await(500, TimeUnit.MILLISECONDS);
            // A load that claimed the result sets it at once: wait for it.
            if (!finished.compareAndSet(false, true)) latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Set unconditionally, so a late callback is blocked even when the wait was interrupted.
        finished.set(true);
        return this.result;
    }

    /**
     * Rejects null, an exact "0" and the empty string; other zero spellings such as "0.0" pass
     * here and only lose the unit flag.
     */
    public boolean hasAmount() {
        if (this.amount == null) return false;
        if (this.amount.equals("0")) return false;
        return !TextUtils.isEmpty(this.amount);
    }
}
