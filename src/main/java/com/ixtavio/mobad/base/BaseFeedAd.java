package com.ixtavio.mobad.base;

import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.ad.nativead.AdItem;
import com.ixtavio.mobad.ad.nativead.AdRequest;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The native feed loaders' base: load runs doLoad, whose outcome (a list of ads, or a failure)
 * reaches the request's listener. It has the interstitial state machine's load states; a feed
 * shows nothing itself, the caller binds each ad. Once destroyed nothing reaches the listener.
 */
public abstract class BaseFeedAd {
    private final AdRequest request;
    /**
     * Uses BaseInterstitialAd's state numbers; only IDLE, LOADING, LOADED and DESTROYED occur
     * here.
     */
    private volatile int state = BaseInterstitialAd.STATE_IDLE;

    protected BaseFeedAd(AdRequest request) {
        this.request = request;
    }

    public void load(String requestId) {
        if (state == BaseInterstitialAd.STATE_DESTROYED) {
            return;
        }
        state = BaseInterstitialAd.STATE_LOADING;
        // False means doLoad could not start, and the failure is reported at once with code -1.
        if (!doLoad(requestId)) {
            notifyLoadFailed(-1, "load not started");
        }
    }

    public abstract boolean doLoad(String requestId);

    public int getState() {
        return state;
    }

    /** The ads are handed on once ready returns true; false or an exception counts as a failed load. */
    public void notifyLoaded(Callable<Boolean> ready, List<AdItem> items) {
        if (state == BaseInterstitialAd.STATE_DESTROYED) {
            return;
        }
        boolean ok;
        try {
            // A null check counts as ready.
            ok = ready == null || Boolean.TRUE.equals(ready.call());
        } catch (Exception e) {
            LogUtil.info("BaseFeedAd", "load result failed: " + e);
            ok = false;
        }
        if (!ok) {
            notifyLoadFailed(-1, "load result rejected");
            return;
        }
        // The state moves before the listener hears, so getState already reads LOADED inside
        // onLoaded.
        state = BaseInterstitialAd.STATE_LOADED;
        request.listener.onLoaded(items);
    }

    public void notifyLoadFailed(int code, String msg) {
        if (state == BaseInterstitialAd.STATE_DESTROYED) {
            return;
        }
        // A failure returns to IDLE, so load can be called again.
        state = BaseInterstitialAd.STATE_IDLE;
        request.listener.onFailed(code, msg);
    }

    public void destroy() {
        // Final: load and the notify methods return early from now on.
        state = BaseInterstitialAd.STATE_DESTROYED;
    }
}
