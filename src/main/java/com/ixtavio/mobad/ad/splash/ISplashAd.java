package com.ixtavio.mobad.ad.splash;

import android.app.Activity;
import android.view.View;

/** A splash adapter as the mediation caller drives it: the ad shows in getView once loaded. */
public interface ISplashAd {
    void load(String requestId);

    boolean show(Activity activity);

    View getView();

    /** A view shown beside the splash, when hasExtraView. */
    View getExtraView();

    boolean hasExtraView();

    void pause();

    void resume();

    /**
     * The price this ad bids, which the caller reads before it calls notifyBidWin or
     * notifyBidLoss.
     */
    int getEcpm();

    void notifyBidWin(int secondPrice);

    void notifyBidLoss(int winPrice, String adnId, int secondPrice);

    void setShowType(int showType);

    void destroy();
}
