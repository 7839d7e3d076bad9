package com.ixtavio.mobad.ad.nativead;

/** An image of a native ad: where it is served, and its local file once there is one. */
public interface AdImage {
    /**
     * Where the image is served from, whether or not it is also stored locally.
     */
    String getUrl();

    String getLocalPath();
}
