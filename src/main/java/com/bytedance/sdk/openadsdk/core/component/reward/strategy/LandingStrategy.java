package com.bytedance.sdk.openadsdk.core.component.reward.strategy;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.core.model.AdSession;
import com.bytedance.sdk.openadsdk.core.model.RewardStage;

/**
 * 浏览落地页
 * This build has no landing page visit flow to offer, so the stage gives a failed result and the chain moves on.
 */
class LandingStrategy extends BaseRewardStrategy {

    LandingStrategy(Activity activity, AdSession adSession, RewardStage adInfo) {
        super(activity, adSession, adInfo);
    }

    @Override
    protected int getType() {
        return 2;
    }

    @Override
    public RewardResult execute(WatchCallback watchCallback) {
        return new RewardResult(false, 0, "");
    }
}
