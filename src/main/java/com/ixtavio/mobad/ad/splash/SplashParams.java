package com.ixtavio.mobad.ad.splash;

import android.view.View;

/** A splash request: how long the SDK may take to fetch the ad, and the caller's view below it (or null). */
public class SplashParams {
    public final long fetchTimeout;
    public final View bottomArea;

    /**
     * Both values are kept as given, with no check; a null bottomArea is passed on as it is.
     */
    public SplashParams(long fetchTimeout, View bottomArea) {
        this.fetchTimeout = fetchTimeout;
        this.bottomArea = bottomArea;
    }
}
