package com.ixtavio.mobad.ad.nativead;

/** Given by the caller with a native ad's media view: the video's start, end and failure. */
public interface NativeVideoListener {
    void onVideoStart();

    void onVideoComplete();

    /**
     * code and msg give why the video failed.
     */
    void onError(int code, String msg);
}
