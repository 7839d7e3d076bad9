package com.ixtavio.mobad.ad.interstitial;

/**
 * Handed in by the mediation caller; hears what an interstitial does. postId is the id the caller
 * gave the ad.
 */
public interface InterstitialCallback {
    void onLoaded(int postId);

    /**
     * code and msg give the reason the ad postId failed.
     */
    void onFailed(int postId, int code, String msg);

    void onExposed(int postId);

    void onClicked(int postId);

    void onClosed(int postId);
}
