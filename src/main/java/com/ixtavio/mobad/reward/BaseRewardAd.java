package com.ixtavio.mobad.reward;

import com.ixtavio.mobad.ad.listener.AdListener;
import com.ixtavio.mobad.base.BaseInterstitialAd;

/**
 * The reward video adapters' base: the interstitial state machine, and the reward's own events for
 * the caller's AdListener. Once destroyed nothing reaches the listener.
 */
public abstract class BaseRewardAd extends BaseInterstitialAd {
    /**
     * Kept here as well because the base keeps its postId private.
     */
    private final int postId;
    private final AdListener listener;

    protected BaseRewardAd(int postId, AdListener listener) {
        // The same listener goes to the base, which takes its load, show and close callback from
        // it.
        super(postId, listener);
        this.postId = postId;
        this.listener = listener;
    }

    /** A loaded ad waits to be shown. */
    public abstract boolean isReady();

    public void notifyReward(Object... extras) {
        // The reward events check only for destroyed, so they may come in any state, even after
        // close.
        if (getState() != STATE_DESTROYED) {
            listener.onReward(postId, extras);
        }
    }

    public void notifyVideoComplete() {
        if (getState() != STATE_DESTROYED) {
            listener.onVideoComplete();
        }
    }

    public void notifyPlayError(String msg) {
        if (getState() != STATE_DESTROYED) {
            listener.onPlayError(postId, msg);
        }
    }
}
