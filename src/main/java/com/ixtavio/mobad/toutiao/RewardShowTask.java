package com.ixtavio.mobad.toutiao;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/**
 * 激励视频加载完成后在主线程执行的任务
 */
class RewardShowTask implements Runnable {
    TTRewardVideoAd ad;
    TtRewardVideoLoader loader;
    String requestId;

    /**
     * Carries the loaded ad and its request id into the main-thread task.
     */
    RewardShowTask(TtRewardVideoLoader loader, TTRewardVideoAd ad, String requestId) {
        this.loader = loader;
        this.ad = ad;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        RewardShowCallable callable = new RewardShowCallable(this);
        // The ad is given to the loader lazily, through a callable the base class runs.
        loader.notifyLoaded(callable);
    }
}
