package com.ixtavio.mobad.toutiao;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

/**
 * Runs on TaskExecutor and passes the binding on to the owner's runTask, wrapped in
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
        this.outer.owner.runTask(new BindVideoCallable(this));
    }
}
