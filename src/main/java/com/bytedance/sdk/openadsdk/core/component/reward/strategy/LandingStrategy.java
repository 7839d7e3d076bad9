/*
 * A stage strategy whose execute shows the stage's template dialog filled from the stage's own
 * config, passing the watch callback straight through.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.core.model.AdSession;
import com.bytedance.sdk.openadsdk.core.model.RewardStage;

/**
 * 浏览落地页
 */
class LandingStrategy extends BaseRewardStrategy {

    LandingStrategy(Activity activity, AdSession adSession, RewardStage adInfo) {
        super(activity, adSession, adInfo);
    }

    /**
     * Its type, 2, is all that sets it apart from DownloadStrategy and ShowAdStrategy.
     */
    @Override
    protected int getType() {
        return 2;
    }

    @Override
    public RewardResult execute(WatchCallback watchCallback) {
        return showStageDialog(adInfo.getConfig(), watchCallback);
    }
}
