package com.ixtavio.mobad.ad.nativead;

/** Set by the caller on a native ad: its first show and its first click. */
public interface NativeAdInteractionListener {
    void onAdShow();

    /**
     * Not told of any click after the first.
     */
    void onAdClick();
}
