/*
 * Offers a one-time cut to the required watch time through a template dialog. The constructor
 * reads reduce_time and reduce_duration from the stage config. canReduce allows an offer only
 * while the stage is unused and the watched time is still below reduce_duration. execute loads the
 * template, waits up to 500 ms and races the load callback for the shared finished flag, as the
 * other stage strategies do. Choosing continue reports the reduction, marks the stage used so that
 * canReduce refuses afterwards, and then resumes watching.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy;

import android.app.Activity;
import android.content.DialogInterface;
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
 * 缩短观看时长
 */
public class ReduceTimeStrategy extends BaseRewardStrategy {

    //缩短时间
    int reduceTime;

    //缩短观看时长生效的时长，已观看时长小于该值时生效，且只生效一次；未设置时不生效
    private int reduceDuration;

    ReduceTimeStrategy(Activity activity, AdSession adSession, RewardStage adInfo) {
        super(activity, adSession, adInfo);
        // A null stage or config leaves both values at 0, which makes canReduce false.
        if (adInfo == null) return;
        JSONObject config = adInfo.getConfig();
        if (config == null) return;
        // optInt yields 0 for a missing or non-numeric key, which disables the offer.
        this.reduceTime = config.optInt("reduce_time");
        this.reduceDuration = config.optInt("reduce_duration");
    }

    @Override
    protected int getType() {
        // Type code 3, the case that builds this class in RewardChainStrategy.
        return 3;
    }

    @Override
    public RewardResult execute(final WatchCallback watchCallback) {
        // No template is requested when the reduction cannot apply.
        if (!canReduce()) return new RewardResult(false, 0, "");
        final CommonDialog dialog = new CommonDialog(activity);
        // Any dismissal releases the inherited renderer and detaches its listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (renderer != null) {
                    renderer.release();
                    renderer.setEventListener(null);
                }
            }
        });
        final FrameLayout layout = new FrameLayout(this.activity);
        TemplateRequest builder = new TemplateRequest();
        builder.setTemplateId(this.adInfo.getTemplateId());
        builder.setTemplateInfo(this.adInfo.getTemplateInfo());
        // The template id doubles as the cache key.
        builder.setCacheKey(this.adInfo.getTemplateId());

        final CountDownLatch latch = new CountDownLatch(1);
        TemplateLoader.load(builder, new TemplateLoader.LoadCallback() {
            @Override
            public void onLoaded(final JSONObject result) {
                // A load that arrives after execute has returned is dropped.
                if (finished.get()) return;
                if (result == null) {
                    // A failure is stored without claiming finished; execute then claims the flag
                    // and returns this failure.
                    ReduceTimeStrategy.this.result = new RewardResult(false, 0, "");
                } else {
                    JSONObject values = new JSONObject();
                    try {
                        values.put("alert_title", "恭喜获得加速特权");
                        // Seconds are sent with a unit suffix, e.g. reduceTime 5 becomes "5s"; the
                        // title is a fixed congratulation text.
                        values.put("reduce_time", reduceTime + "s");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final View customView = createTemplateView(result, values, new EventListener() {
                        @Override
                        public void onEvent(UgenEvent event, EventListener.Source source, final EventListener.Callback callback) {
                            if (event.getParams() == null) return;
                            switch (event.getParams().optString("type")) {
                                case "continue_watch":
                                    dialog.dismiss();
                                    if (watchCallback != null) {
                                        // The order matters: the reduction is reported first, then
                                        // the stage is marked used so canReduce on this stage
                                        // returns false, and then watching resumes.
                                        watchCallback.onReduceTime(reduceTime);
                                    }
                                    adInfo.setUsed(true);
                                    if (watchCallback != null) {
                                        watchCallback.onContinueWatch();
                                    }
                                    break;
                                case "exit_watch":
                                    // Exiting dismisses without marking the stage used, so
                                    // canReduce stays true for this stage while the watched time
                                    // remains below reduce_duration.
                                    dialog.dismiss();
                                    if (watchCallback != null)
                                        watchCallback.onExitWatch();
                                    break;
                            }

                        }

                    });
                    // Claims the result first; once execute has stopped waiting, nothing is shown.
                    if (!finished.compareAndSet(false, true)) return;
                    // A null view still gives a successful result that carries the dialog, but
                    // nothing is shown.
                    if (customView != null) {
                        ReduceTimeStrategy.this.activity.getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                layout.addView(customView);
                                // Passes 0.75 to layoutDialog, where the coupon and red-packet
                                // dialogs pass 0.55.
                                layoutDialog(dialog, customView, 0.75f);
                                dialog.setContentLayout(layout);
                                dialog.show();
                            }
                        });
                    }
                    // Stored before countDown, so an unbounded wait in execute reads it.
                    ReduceTimeStrategy.this.result = new RewardResult(true, getType(), adInfo.getTemplateId(), dialog);
                }
                latch.countDown();
            }
        });

        // 等待模板加载结果，最多 500 毫秒
        try {
            // On timeout or interrupt the earlier result stands; a callback that already claimed
            // finished is waited for without a timeout.
            latch.await(500, TimeUnit.MILLISECONDS);
            // A load that claimed the result sets it at once: wait for it.
            if (!finished.compareAndSet(false, true)) latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Set even after an interrupt, so a late callback is ignored.
        finished.set(true);
        return this.result;
    }

    public boolean canReduce() {

        // A stage that an accepted reduction has already used is not offered again.
        if ((this.adInfo != null && this.adInfo.isUsed())) return false;
        if (this.reduceTime <= 0) return false;
        if (this.reduceDuration <= 0) return false;
        // The comparison is strict: e.g. reduce_duration 15 allows the offer at watchedTime 10 but
        // not at 15.
        return this.watchedTime < reduceDuration;
    }
}
