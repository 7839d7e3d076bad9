package com.ixtavio.mobad.toutiao;

import android.view.View;

/** An express banner as its host drives it: a bid price starts a load, the width sizes the next. */
public interface BannerAdDelegate {
    View getView();

    int getEcpm();

    void notifyBidWin(int secondPrice);

    void notifyBidFail(int winPrice, String adnId, int secondPrice);

    /**
     * Sizes the next load, not a banner already shown.
     */
    void setWidth(int width);

    /**
     * Starts a load with this bid price.
     */
    void setBidPrice(String bidPrice, long priceValidTime);

    void release();
}
