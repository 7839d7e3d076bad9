package com.ixtavio.mobad.ad.config;

import com.ixtavio.mobad.ad.interstitial.InterstitialCallback;

/** What the mediation caller hands an interstitial when it creates it: the callback that hears it. */
public class AdParams {
    /**
     * Hears every event of the interstitial created with these params.
     */
    public final InterstitialCallback callback;

    public AdParams(InterstitialCallback callback) {
        this.callback = callback;
    }
}
