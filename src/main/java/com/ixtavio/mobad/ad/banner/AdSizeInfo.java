package com.ixtavio.mobad.ad.banner;

/** The size the mediation caller configured for a banner slot; the banner keeps its ratio. */
public class AdSizeInfo {
    /**
     * Kept as given; their ratio is what the banner keeps.
     */
    public final int width;
    public final int height;

    public AdSizeInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
