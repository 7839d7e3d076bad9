/*
 * Shows a coupon reward dialog built from a remote template and reports whether it was offered.
 * The constructor reads amount, threshold and the two time strings from the stage's coupon config.
 * execute stops at once unless hasCoupon holds; otherwise it requests the template and blocks the
 * caller for up to 500 ms. The load callback fills in the template data, builds the view and races
 * execute for the shared finished flag; whichever claims it first decides whether the dialog is
 * shown and which result is returned. Template buttons dismiss the dialog and forward to the watch
 * callback.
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
import com.bytedance.sdk.openadsdk.core.model.RewardStage;
import com.bytedance.sdk.openadsdk.core.ugeno.loader.TemplateLoader;
import com.bytedance.sdk.openadsdk.core.ugeno.request.TemplateRequest;
import com.bytedance.sdk.openadsdk.core.widget.CommonDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券
 */
public class CouponStrategy extends BaseRewardStrategy {

    /**
     * Coupon face value from coupon.amount; optInt leaves 0 when the key is missing or not
     * numeric, and 0 makes hasCoupon false.
     */
    int amount;

    /**
     * Minimum spend from coupon.threshold; a missing value reads as 0, which also disables the
     * coupon.
     */
    int threshold;

    /**
     * Validity bounds kept as raw display strings; optString gives an empty string for a missing
     * key, which the load callback treats as unset.
     */
    String startTime;
    String expireTime;

    CouponStrategy(Activity activity, AdSession adSession, RewardStage adInfo) {
        super(activity, adSession, adInfo);
        JSONObject jsonObject = adInfo.getConfig();
        // Without a config or a coupon object every field keeps its default, so hasCoupon is false
        // and execute does nothing.
        if (jsonObject == null) return;
        JSONObject couponObj = jsonObject.optJSONObject("coupon");
        if (couponObj == null) return;
        this.amount = couponObj.optInt("amount");
        this.threshold = couponObj.optInt("threshold");
        this.startTime = couponObj.optString("start_time");
        this.expireTime = couponObj.optString("expire_time");
    }

    @Override
    protected int getType() {
        // Type code 6, the same code RewardChainStrategy maps to this class; it is carried in a
        // successful RewardResult.
        return 6;
    }

    @Override
    public RewardResult execute(WatchCallback watchCallback) {
        // An incomplete coupon gets an unsuccessful result with type 0, and no dialog or template
        // request is made.
        if (!hasCoupon()) return new RewardResult(false, 0, "");


        final CommonDialog dialog = new CommonDialog(this.activity);
        // A transparent window background leaves only the template view visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final FrameLayout layout = new FrameLayout(this.activity);
        // Whichever way the dialog closes, the inherited renderer is released and its listener
        // detached, so button handlers stop firing after dismissal.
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
        // The template id doubles as the cache key, so stages with the same template id share one
        // cached template.
        builder.setCacheKey(this.adInfo.getTemplateId());

        // The load callback counts this down once, after it has stored a result; execute waits on
        // it.
        final CountDownLatch latch = new CountDownLatch(1);
        TemplateLoader.load(builder, new TemplateLoader.LoadCallback() {
            @Override
            public void onLoaded(final JSONObject result) {
                // A load that arrives after execute has returned does nothing.
                if (finished.get()) return;
                if (result == null) {
                    // A failed load stores a failure without claiming finished; execute then
                    // claims the flag and returns this failure.
                    CouponStrategy.this.result = new RewardResult(false, 0, "");
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("amount", amount);
                        // The threshold is sent as a ready display phrase, e.g. threshold 50
                        // becomes text meaning usable on spending 50 yuan.
                        jsonObject.put("threshold", "满" + threshold + "元可用");

                        String showTime;
                        // Chooses the validity line: with neither time set the fixed 30-minute
                        // text is used, with only expire_time a valid-until line, and with both a
                        // range line, e.g. start A and expire B give 有效期A至B.
                        if (TextUtils.isEmpty(startTime)) {
                            if (TextUtils.isEmpty(expireTime)) {
                                showTime = "领取当日起30分钟内有效";
                            } else {
                                showTime = "有效期至" + expireTime;
                            }

                        } else if (TextUtils.isEmpty(expireTime)) {
                            showTime = "有效期至" + startTime;
                        } else {
                            showTime = "有效期" + startTime + "至" + expireTime;
                        }
                        jsonObject.put("start_time", startTime);
                        jsonObject.put("expire_text", showTime);
                    } catch (JSONException e) {
                        // A JSON error only leaves the template data partial; the view is still
                        // built.
                        e.printStackTrace();
                    }
                    final View customView = createTemplateView(result, jsonObject, new EventListener() {
                        @Override
                        public void onEvent(UgenEvent event, EventListener.Source source, final EventListener.Callback callback) {
                            // Events without params are ignored; the type param picks the action,
                            // and unknown types do nothing.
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
                    // A null view still yields a successful result that carries the dialog, but
                    // nothing is shown.
                    if (customView != null) {
                        // Display is posted through the activity's decor view, so it runs on the
                        // UI thread after this callback returns.
                        CouponStrategy.this.activity.getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                layout.addView(customView);
                                layoutDialog(dialog, customView, 0.55f);
                                dialog.setContentLayout(layout);
                                dialog.show();
                            }
                        });
                    }
                    // The result is stored before countDown, so execute, which waits without a
                    // limit after losing the claim, reads it.
                    CouponStrategy.this.result = new RewardResult(true, getType(), adInfo.getTemplateId(), dialog);
                }
                latch.countDown();
            }
        });

        // 等待模板加载结果，最多 500 毫秒
        try {
            // Waits at most 500 ms; on timeout or interrupt this.result is whatever an earlier
            // step left, and the late callback is ignored. A load that claimed the result sets it
            // at once: wait for it.
            latch.await(500, TimeUnit.MILLISECONDS);
            // If the callback already claimed finished, it is only between the claim and
            // countDown, so the unbounded wait lasts just that short step. If execute wins the
            // claim instead, any later callback returns without showing anything.
            if (!finished.compareAndSet(false, true)) latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Set even after an interrupt, so a late callback is dropped.
        finished.set(true);
        return this.result;
    }

    /**
     * Both values must be non-zero; e.g. amount 10 with threshold 0 counts as no coupon.
     */
    public boolean hasCoupon() {
        if (amount == 0) return false;
        if (threshold == 0) return false;
        return true;
    }
}
