package com.ixtavio.mobad.ad.splash;

import com.ixtavio.mobad.ad.config.AdParams;
import com.ixtavio.mobad.ad.interstitial.InterstitialCallback;

/** What the mediation caller hands a splash when it creates it: its post id and the callback that hears it. */
public class SplashAdConfig extends AdParams {
    public final int postId;

    public SplashAdConfig(int postId, InterstitialCallback callback) {
        // The callback is kept in AdParams, where the interstitial base reads it as
        // params.callback.
        super(callback);
        this.postId = postId;
    }
}
