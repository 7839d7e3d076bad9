/*
 * Runs the session's reward stages in order and returns the first one that succeeds. Each stage's
 * type code selects a concrete strategy, which receives this chain's configs, watched time and
 * callback before it runs. Stages with unknown types are skipped, and a null or exhausted stage
 * list ends in an unsuccessful result.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.core.model.AdSession;
import com.bytedance.sdk.openadsdk.core.model.AdSessionUtils;
import com.bytedance.sdk.openadsdk.core.model.RewardStage;

import java.util.ArrayList;

/**
 * 激励链
 */
class RewardChainStrategy extends BaseRewardStrategy {


    /**
     * Built without a stage; the stages come from the session when execute runs.
     */
    public RewardChainStrategy(Activity activity, AdSession adSession) {
        super(activity, adSession);
    }

    @Override
    public RewardResult execute(WatchCallback watchCallback) {
        ArrayList<RewardStage> adInfos = AdSessionUtils.getRewardStages(this.adSession);
        // A session without stages yields an unsuccessful result; an empty list reaches the same
        // result after the loop.
        if (adInfos == null) return new RewardResult(false, 0, "");
        for (RewardStage adInfo : adInfos) {
            BaseRewardStrategy strategy = null;
            // Codes 3, 5 and 6 match the getType values of the reduce-time, red-packet and coupon
            // strategies; any code outside 1 to 6 leaves strategy null.
            switch (adInfo.getType()) {
                case 1:
                    strategy = new ShowAdStrategy(this.activity, this.adSession, adInfo);
                    break;
                case 2:
                    strategy = new LandingStrategy(this.activity, this.adSession, adInfo);
                    break;
                case 3:
                    strategy = new ReduceTimeStrategy(this.activity, this.adSession, adInfo);
                    break;
                case 4:
                    strategy = new DownloadStrategy(this.activity, this.adSession, adInfo);
                    break;
                case 5:
                    strategy = new RedPacketStrategy(this.activity, this.adSession, adInfo);
                    break;
                case 6:
                    strategy = new CouponStrategy(this.activity, this.adSession, adInfo);
                    break;
            }

            if (strategy == null) continue;
            // Settings held by the chain are passed on before execute, so the child uses the same
            // watched time and configs as the chain.
            strategy.setVideoConfig(this.videoConfig);
            strategy.setPlayConfig(this.playConfig);
            strategy.setWatchedTime(this.watchedTime);
            strategy.setRewardConfig(this.rewardConfig);
            strategy.setExtraConfig(this.extraConfig);
            strategy.setWatchCallback(this.watchCallback);
            strategy.setDialogConfig(this.dialogConfig);
            // The callback passed as a parameter drives the child's dialog buttons, while
            // setWatchCallback hands over the chain's stored one.
            RewardResult result = strategy.execute(watchCallback);
            // The first successful stage stops the loop, so later stages never run; a stage that
            // fails, e.g. a coupon with threshold 0, falls through to the next.
            if (result.isSuccess()) return result;
        }
        return new RewardResult(false, 0, "");
    }


}
