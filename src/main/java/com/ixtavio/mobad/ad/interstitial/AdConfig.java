package com.ixtavio.mobad.ad.interstitial;

/** How an interstitial is shown: full screen, or half screen when false. */
public class AdConfig {
    /**
     * False by default, so a new AdConfig shows the ad half screen.
     */
    public boolean fullScreen;
}
