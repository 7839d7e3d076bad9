package com.bytedance.sdk.openadsdk.core.model;

import java.util.ArrayList;

public class AdSessionUtils {

    /**
     * The session's reward stages in order; null without a session or stages.
     */
    public static ArrayList<RewardStage> getRewardStages(AdSession adSession) {
        // A null session gives null instead of throwing.
        if (adSession == null) return null;
        return adSession.getRewardStages();
    }
}
