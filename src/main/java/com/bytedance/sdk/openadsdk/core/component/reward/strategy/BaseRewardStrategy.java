/*
 * Base of the reward stage strategies: each subclass's execute shows its stage as a template
 * dialog through showStageDialog and returns the RewardResult. showStageDialog blocks its caller
 * on a latch while TemplateLoader fetches the template, and the finished flag decides whether the
 * loader callback or the waiting caller claims the result. The renderer field is replaced by each
 * createTemplateView call and released when the dialog is dismissed. The config setters and
 * watchedTime only store values for subclasses; the base class reads none of them.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bytedance.adsdk.ugeno.core.EventListener;
import com.bytedance.adsdk.ugeno.core.TemplateRenderer;
import com.bytedance.adsdk.ugeno.core.UgenEvent;
import com.bytedance.sdk.openadsdk.core.model.AdSession;
import com.bytedance.sdk.openadsdk.core.model.RewardStage;
import com.bytedance.sdk.openadsdk.core.ugeno.loader.TemplateLoader;
import com.bytedance.sdk.openadsdk.core.ugeno.request.TemplateRequest;
import com.bytedance.sdk.openadsdk.core.widget.CommonDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 激励阶段策略的基类：共享的播放状态、模板渲染与弹窗布局
 */
public abstract class BaseRewardStrategy {

    protected final Activity activity;

    protected final AdSession adSession;

    protected final RewardStage adInfo;

    protected JSONObject videoConfig;
    protected JSONObject playConfig;
    protected JSONObject rewardConfig;
    protected JSONObject extraConfig;
    protected JSONObject dialogConfig;

    //已观看时长（秒）
    protected int watchedTime;

    protected WatchCallback watchCallback;

    protected TemplateRenderer renderer;

    /**
     * The failed default, returned when no load claims the result in time.
     */
    protected RewardResult result = new RewardResult(false, 0, "");

    /**
     * Claimed by compareAndSet by whichever of the loader callback and the waiting caller comes
     * first, and set for good when showStageDialog returns.
     */
    protected final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * showStageDialog reads adInfo, which this constructor leaves null.
     */
    BaseRewardStrategy(Activity activity, AdSession adSession) {
        this(activity, adSession, null);
    }

    BaseRewardStrategy(Activity activity, AdSession adSession, RewardStage adInfo) {
        this.activity = activity;
        this.adSession = adSession;
        this.adInfo = adInfo;
    }

    /**
     * The stage type put into a successful result; 0 here, overridden by each stage.
     */
    protected int getType() {
        return 0;
    }

    public abstract RewardResult execute(WatchCallback watchCallback);

    /**
     * Renders the template with its values; the views raise their events to the listener. Null when
     * the template cannot be rendered.
     */
    protected View createTemplateView(JSONObject template, JSONObject values, EventListener listener) {
        // Each call replaces the renderer, so the dismiss listener releases only the latest one.
        renderer = new TemplateRenderer(activity);
        renderer.setEventListener(listener);
        return renderer.render(template, values);
    }

    /**
     * Loads the stage's template, fills it with the given values and shows it in a dialog whose
     * "continue_watch" and "exit_watch" events dismiss it and reach the watch callback. Waits at
     * most 500 ms for the template; a template that does not load gives the failed result.
     */
    protected RewardResult showStageDialog(final JSONObject values, final WatchCallback watchCallback) {
        final CommonDialog dialog = new CommonDialog(activity);
        // A transparent window background, so only the template's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final FrameLayout layout = new FrameLayout(activity);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Detaching the views' clicks and the listener means a dismissed dialog raises no
                // further events.
                if (renderer != null) {
                    renderer.release();
                    renderer.setEventListener(null);
                }
            }
        });

        TemplateRequest builder = new TemplateRequest();
        builder.setTemplateId(adInfo.getTemplateId());
        builder.setTemplateInfo(adInfo.getTemplateInfo());
        // Cached under the template id, so a later stage with the same id gets the template
        // synchronously, without a download.
        builder.setCacheKey(adInfo.getTemplateId());

        // Counted down by the loader callback once it has a template or knows there is none; it
        // stays up when the callback finds the result already claimed.
        final CountDownLatch latch = new CountDownLatch(1);
        TemplateLoader.load(builder, new TemplateLoader.LoadCallback() {
            @Override
            public void onLoaded(JSONObject template) {
                // The caller has stopped waiting, so nothing is rendered.
                if (finished.get()) return;
                // A null template skips to the countDown without claiming, leaving the failed
                // default for the caller.
                if (template != null) {
                    final View customView = createTemplateView(template, values, new EventListener() {
                        @Override
                        public void onEvent(UgenEvent event, EventListener.Source source, EventListener.Callback callback) {
                            if (event.getParams() == null) return;
                            switch (event.getParams().optString("type")) {
                                case "continue_watch":
                                    dialog.dismiss();
                                    if (watchCallback != null) watchCallback.onContinueWatch();
                                    break;
                                case "exit_watch":
                                    dialog.dismiss();
                                    if (watchCallback != null) watchCallback.onExitWatch();
                                    break;
                            }
                        }
                    });
                    // Claims the result first; once execute has stopped waiting, nothing is shown.
                    if (!finished.compareAndSet(false, true)) return;
                    if (customView != null) {
                        // Posted to the UI thread because the loader callback may run on a worker
                        // thread.
                        activity.getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                layout.addView(customView);
                                // The dialog takes 0.55 of the screen width: 594 px on a 1080 px
                                // screen.
                                layoutDialog(dialog, customView, 0.55f);
                                dialog.setContentLayout(layout);
                                dialog.show();
                            }
                        });
                    }
                    // Written before the countDown, so the caller's await sees it.
                    result = new RewardResult(true, getType(), adInfo.getTemplateId(), dialog);
                }
                latch.countDown();
            }
        });

        try {
            // A cached template has already counted down, so this returns at once; otherwise it
            // waits up to 500 ms.
            latch.await(500, TimeUnit.MILLISECONDS);
            // A load that claimed the result sets it at once: wait for it.
            if (!finished.compareAndSet(false, true)) latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Closes the claim even after an interrupt, so any later callback does nothing.
        finished.set(true);
        return result;
    }

    /**
     * Centres the view in the dialog at the given share of the screen width.
     */
    protected void layoutDialog(CommonDialog dialog, View view, float widthRatio) {
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * widthRatio);
        // The view is centred in the FrameLayout, and the window takes the same width with its
        // height wrapping the content.
        view.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Window window = dialog.getWindow();
        if (window != null) window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setVideoConfig(JSONObject videoConfig) {
        this.videoConfig = videoConfig;
    }

    public void setPlayConfig(JSONObject playConfig) {
        this.playConfig = playConfig;
    }

    public void setWatchedTime(int watchedTime) {
        this.watchedTime = watchedTime;
    }

    public void setRewardConfig(JSONObject rewardConfig) {
        this.rewardConfig = rewardConfig;
    }

    public void setExtraConfig(JSONObject extraConfig) {
        this.extraConfig = extraConfig;
    }

    public void setWatchCallback(WatchCallback watchCallback) {
        this.watchCallback = watchCallback;
    }

    public void setDialogConfig(JSONObject dialogConfig) {
        this.dialogConfig = dialogConfig;
    }
}
