/*
 * Starts one SDK splash request; TtSplashAd.loadSplash posts it to the main-thread handler. It
 * reports a failure at once when the SDK is not initialized. It stops silently when the ad is
 * destroyed or its native loader was cleared by destroy. Otherwise it hands the slot, the timeout
 * and a SplashLoadListener holding the start time to the SDK.
 */
package com.ixtavio.mobad.toutiao;

import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.base.BaseInterstitialAd;

/**
 * splash load
 */
class SplashLoadTask implements Runnable {
    /**
     * Identifier passed back in every listener report for this request.
     */
    final String requestId;
    final TtSplashAd splashAd;

    SplashLoadTask(TtSplashAd splashAd, String requestId) {
        this.splashAd = splashAd;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        LogUtil.debug(TtSplashAd.TAG, "loadSplashAd start");
        if (!TTAdSdk.isInitSuccess()) {
            splashAd.adListener.onLoadFail(splashAd.posId, requestId, -20001, 0L);
            splashAd.notifyLoadFailed(-1, "tt error not init");
            return;
        }
        if (splashAd.getState() == BaseInterstitialAd.STATE_DESTROYED || splashAd.ttAdNative == null) {
            LogUtil.debug(TtSplashAd.TAG, "TTSplashAd has destroyed = " + splashAd.ttAdNative);
            return;
        }
        LogUtil.debug(TtSplashAd.TAG, "do load splash");
        int timeout = (int) splashAd.adParams.fetchTimeout;
        long startTime = SystemClock.elapsedRealtime();
        splashAd.ttAdNative.loadSplashAd(splashAd.adSlot, new SplashLoadListener(this, startTime), timeout);
    }
}
