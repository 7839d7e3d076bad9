/*
 * Handles the SDK's full-screen video load results for one interstitial request. Errors and a null
 * ad are sent to both the stats reporter and the owner as load failures. A loaded ad is reported
 * with its eCPM, stored on the owner and later bound to its listeners on the main thread. Every
 * report measures elapsed time from the start time given at construction.
 */
package com.ixtavio.mobad.toutiao;

import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.core.thread.ThreadUtil;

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
        this.owner.reporter.reportFail(owner.posId, requestId, code, SystemClock.elapsedRealtime() - startTime, message);
        // The reporter gets the raw SDK code, while the owner gets it mapped through
        // TtErrorCodeMapper.
        owner.notifyLoadFailed(TtErrorCodeMapper.map(code), "tt error:" + message);
    }

    @Override
    public void onFullScreenVideoCached() {
        LogUtil.info(TikTokInterstitialAd.TAG,"TTInterstitialAd onFullScreenVideoCached");
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd fullScreenAd) {
        LogUtil.info(TikTokInterstitialAd.TAG,"TTInterstitialAd onFullScreenVideoAdLoad");
        if(fullScreenAd == null){
            // A null ad counts as a failure: the reporter gets -20000 and the owner gets -1.
            this.owner.reporter.reportFail(owner.posId, requestId, -20000, SystemClock.elapsedRealtime() - startTime, "null response");
            this.owner.notifyLoadFailed(-1,"tt error with null response");
            return;
        }
        this.owner.reporter.reportLoaded(owner.posId, requestId, SystemClock.elapsedRealtime() - startTime, TtAdHelper.getEcpm(fullScreenAd));
        // Stored before the bind task is posted, so getEcpm, bid notices and doShow already use
        // this ad.
        this.owner.fullScreenAd = fullScreenAd;
        this.owner.fullScreenAd.setShowDownLoadBar(true);
        // Callbacks are bound later on the main thread through BindVideoTask and the owner's
        // notifyLoaded, not inside this callback.
        ThreadUtil.postToMain(new BindVideoTask(this,fullScreenAd));
    }

    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
        LogUtil.info(TikTokInterstitialAd.TAG,"TTInterstitialAd onFullScreenVideoCached");
    }
}
