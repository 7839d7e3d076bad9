package com.ixtavio.mobad.ad.listener;

import com.ixtavio.mobad.ad.callback.AdCallback;

/** Handed in by the mediation caller for a reward video: the video ad's events, the reward and a failed play. */
public interface AdListener extends AdCallback {
    /**
     * extras come with the reward and may be empty.
     */
    void onReward(int postId, Object... extras);

    void onPlayError(int postId, String msg);
}
