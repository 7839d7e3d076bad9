package com.ixtavio.mobad.base;

import android.app.Activity;

import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.ad.config.AdParams;
import com.ixtavio.mobad.ad.interstitial.InterstitialCallback;

import java.util.concurrent.Callable;

/**
 * The state machine under the interstitial and full-screen video adapters: load runs doLoad, show
 * runs doShow, and the notify methods move the state and reach the caller's callback. Once
 * destroyed (state 5) nothing reaches the callback any more.
 */
public abstract class BaseInterstitialAd {
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_SHOWING = 3;
    public static final int STATE_CLOSED = 4;
    public static final int STATE_DESTROYED = 5;

    private static final String TAG = "BaseInterstitialAd";
    private final int postId;
    private final InterstitialCallback callback;
    /**
     * volatile so that a state set on one thread is seen by the others.
     */
    private volatile int state = STATE_IDLE;

    protected BaseInterstitialAd(int postId, InterstitialCallback callback) {
        this.postId = postId;
        this.callback = callback;
    }

    protected BaseInterstitialAd(int postId, AdParams params) {
        // params.callback is read here, so params must not be null.
        this(postId, params.callback);
    }

    public void load(String token) {
        if (state == STATE_DESTROYED) {
            return;
        }
        state = STATE_LOADING;
        if (!doLoad(token)) {
            notifyLoadFailed(-1, "load not started");
        }
    }

    /** Shows a loaded ad; false when none is loaded or doShow refused. */
    public boolean show(Activity activity) {
        // Only LOADED can be shown, so a second show while SHOWING, or one after close, returns
        // false.
        if (state != STATE_LOADED) {
            LogUtil.info(TAG, "show in state " + state);
            return false;
        }
        // A refused doShow leaves the state LOADED, so show can be tried again.
        if (!doShow(activity)) {
            return false;
        }
        state = STATE_SHOWING;
        return true;
    }

    public void destroy() {
        // Final: nothing moves the state back, and every notify method checks for it.
        state = STATE_DESTROYED;
    }

    public int getState() {
        return state;
    }

    /**
     * The ad is ready once ready returns true; false or an exception counts as a failed load. The
     * notify methods are public so that an adapter's own helper classes can report what happened.
     */
    public void notifyLoaded(Callable<Boolean> ready) {
        if (state == STATE_DESTROYED) {
            return;
        }
        boolean ok;
        try {
            // A null check counts as ready.
            ok = ready == null || Boolean.TRUE.equals(ready.call());
        } catch (Exception e) {
            LogUtil.info(TAG, "load result failed: " + e);
            ok = false;
        }
        if (!ok) {
            notifyLoadFailed(-1, "load result rejected");
            return;
        }
        state = STATE_LOADED;
        callback.onLoaded(postId);
    }

    public void notifyLoadFailed(int code, String msg) {
        if (state == STATE_DESTROYED) {
            return;
        }
        // IDLE lets the caller load again.
        state = STATE_IDLE;
        callback.onFailed(postId, code, msg);
    }

    public void notifyShow() {
        // Exposure and click leave the state unchanged and may come any number of times.
        if (state != STATE_DESTROYED) {
            callback.onExposed(postId);
        }
    }

    public void notifyClick() {
        if (state != STATE_DESTROYED) {
            callback.onClicked(postId);
        }
    }

    public void notifyClose() {
        if (state == STATE_DESTROYED) {
            return;
        }
        // CLOSED is not LOADED, so the same ad cannot be shown again without a new load.
        state = STATE_CLOSED;
        callback.onClosed(postId);
    }

    protected abstract boolean doLoad(String token);

    protected abstract boolean doShow(Activity activity);

    public abstract void notifyBidWin(int secondToWinBid);

    public abstract void notifyBidLoss(int secondToWinBid, String winApdId, int price);

    public abstract int getEcpm();

    /** The price the caller settled on; adapters that report it with the exposure keep it. */
    public void setEcpm(int ecpm) {
    }

    /** How the caller shows the ad; adapters that report it with the show keep it. */
    public void setShowType(int showType) {
    }
}
