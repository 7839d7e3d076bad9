package com.bytedance.sdk.openadsdk.core.component.reward.strategy;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bytedance.adsdk.ugeno.core.EventListener;
import com.bytedance.adsdk.ugeno.core.TemplateRenderer;
import com.bytedance.sdk.openadsdk.core.model.AdSession;
import com.bytedance.sdk.openadsdk.core.model.RewardStage;
import com.bytedance.sdk.openadsdk.core.widget.CommonDialog;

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

    protected RewardResult result = new RewardResult(false, 0, "");

    protected final AtomicBoolean finished = new AtomicBoolean(false);

    BaseRewardStrategy(Activity activity, AdSession adSession) {
        this(activity, adSession, null);
    }

    BaseRewardStrategy(Activity activity, AdSession adSession, RewardStage adInfo) {
        this.activity = activity;
        this.adSession = adSession;
        this.adInfo = adInfo;
    }

    protected int getType() {
        return 0;
    }

    public abstract RewardResult execute(WatchCallback watchCallback);

    /**
     * Renders the template with its values; the views raise their events to the listener. Null when
     * the template cannot be rendered.
     */
    protected View createTemplateView(JSONObject template, JSONObject values, EventListener listener) {
        renderer = new TemplateRenderer(activity);
        renderer.setEventListener(listener);
        return renderer.render(template, values);
    }

    /**
     * Centres the view in the dialog at the given share of the screen width.
     */
    protected void layoutDialog(CommonDialog dialog, View view, float widthRatio) {
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * widthRatio);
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
