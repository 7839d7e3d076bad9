package com.ixtavio.mobad.toutiao;

import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.ixtavio.cmn.an.log.LogUtil;

/**
 * Receives the full-screen load result for one request. requestId and startTime are fixed when the
 * request is sent.
 */
class FullScreenLoadListener implements TTAdNative.FullScreenVideoAdListener{
    final String requestId;
    final TikTokInterstitialAd owner;
    final long startTime;


    FullScreenLoadListener(TikTokInterstitialAd owner, String requestId, long startTime) {
        this.owner = owner;
        this.requestId = requestId;
        this.startTime = startTime;
    }

    @Override
    public void onError(int code, String message) {
        LogUtil.info(TikTokInterstitialAd.TAG, "TTInterstitialAd onError msg=" + message);
        this.owner.reporter.reportLoadFail(owner.posId, requestId, code, SystemClock.elapsedRealtime() - startTime);
        owner.notifyLoadFail(TtErrorCodeMapper.toAdErrorCode(code), "tt error:" + message);
    }

    @Override
    public void onFullScreenVideoCached() {
        LogUtil.info(TikTokInterstitialAd.TAG,"TTInterstitialAd onFullScreenVideoCached");
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd fullScreenAd) {
        LogUtil.info(TikTokInterstitialAd.TAG,"TTInterstitialAd onFullScreenVideoAdLoad");
        if(fullScreenAd == null){
            this.owner.reporter.reportLoadFail(owner.posId, requestId, -20000, SystemClock.elapsedRealtime() - startTime);
            // The reporter gets -20000, while listeners get the generic -1.
            this.owner.notifyLoadFail(-1,"tt error with null response");
            return;
        }
        // Success is reported together with the ecpm before the ad is stored on the owner.
        this.owner.reporter.reportLoadSuccess(owner.posId, requestId, SystemClock.elapsedRealtime() - startTime, TtAdHelper.getEcpm(fullScreenAd));
        this.owner.fullScreenAd = fullScreenAd;
        this.owner.fullScreenAd.setShowDownLoadBar(true);
        // Callbacks are bound later through BindVideoTask and the owner's runTask, not inside this
        // callback.
        TaskExecutor.execute(new BindVideoTask(this,fullScreenAd));
    }

    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
        LogUtil.info(TikTokInterstitialAd.TAG,"TTInterstitialAd onFullScreenVideoCached");
    }
}
