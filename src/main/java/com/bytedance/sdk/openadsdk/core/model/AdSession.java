/*
 * Holds a rewarded session's stages and its red packet config as they were given to the
 * constructor. The stage list is handed out as is, so callers who change it change the session.
 */
package com.bytedance.sdk.openadsdk.core.model;

import java.util.ArrayList;

/**
 * 一次激励视频广告的会话：激励阶段与红包配置
 */
public class AdSession {

    private final ArrayList<RewardStage> rewardStages;

    private final RedPacketConfig redPacketConfig;

    public AdSession(ArrayList<RewardStage> rewardStages, RedPacketConfig redPacketConfig) {
        this.rewardStages = rewardStages;
        this.redPacketConfig = redPacketConfig;
    }

    public ArrayList<RewardStage> getRewardStages() {
        return rewardStages;
    }

    public RedPacketConfig getRedPacketConfig() {
        return redPacketConfig;
    }
}
