package com.ixtavio.mobad.gdt;

import android.view.View;

/** What the mediation caller drives on a banner adapter. */
public interface AdApi {
    void load(String requestId, long startTime);

    View getView();

    int getEcpm();

    void notifyBidWin(int type);

    void notifyBidLoss(int secondToWinBid, String winApdId, int price);

    void destroy();
}
