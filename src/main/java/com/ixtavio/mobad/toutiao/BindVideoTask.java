package com.ixtavio.mobad.toutiao;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

/**
 * Runs on the main thread and passes the binding on to the owner's notifyLoaded, wrapped in
 * BindVideoCallable.
 */
class BindVideoTask implements Runnable{
     final FullScreenLoadListener loadListener;
     final TTFullScreenVideoAd ad;


    BindVideoTask(FullScreenLoadListener loadListener, TTFullScreenVideoAd ttFullScreenVideoAd) {
        this.loadListener = loadListener;
        this.ad = ttFullScreenVideoAd;
    }

    @Override
    public void run() {
        this.loadListener.owner.notifyLoaded(new BindVideoCallable(this));
    }
}
