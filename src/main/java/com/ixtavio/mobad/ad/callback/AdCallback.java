package com.ixtavio.mobad.ad.callback;

import com.ixtavio.mobad.ad.interstitial.InterstitialCallback;

/** Handed in by the mediation caller for a video ad: the interstitial's events and the video's end. */
public interface AdCallback extends InterstitialCallback {
    /**
     * Told when the video plays to its end.
     */
    void onVideoComplete();
}
