package com.ixtavio.mobad.toutiao;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

/**
 * Runs on the main thread and passes the binding on to the owner's notifyLoaded, wrapped in
 * BindVideoCallable.
 */
class BindVideoTask implements Runnable{
     final FullScreenLoadListener outer;
     final TTFullScreenVideoAd ad;


    BindVideoTask(FullScreenLoadListener outer, TTFullScreenVideoAd ttFullScreenVideoAd) {
        this.outer = outer;
        this.ad = ttFullScreenVideoAd;
    }

    @Override
    public void run() {
        this.outer.owner.notifyLoaded(new BindVideoCallable(this));
    }
}
