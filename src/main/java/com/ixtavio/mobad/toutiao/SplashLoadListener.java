/*
 * Turns the SDK's load and render callbacks for one splash request, started by SplashLoadTask,
 * into calls on that task's TtSplashAd. Load and render failures both go to
 * TtSplashAd.handleLoadError. A render success is checked first for a destroyed ad, then for a
 * null ad or null view. It then stores the ad, resets the shown and clicked flags and reports
 * success with elapsed time and eCPM. Last, it binds the show, click and close listener and puts
 * the splash view into the container.
 */
package com.ixtavio.mobad.toutiao;

import android.os.SystemClock;
import android.view.View;

import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.base.BaseInterstitialAd;

/**
 * splash load listener
 */
class SplashLoadListener implements TTAdNative.CSJSplashAdListener {
    /**
     * Task whose request id and splash ad every callback reports against.
     */
    final SplashLoadTask loadTask;
    /**
     * Elapsed-realtime value taken just before the SDK request; each report subtracts it to give
     * the load duration in milliseconds.
     */
    final long startTime;

    SplashLoadListener(SplashLoadTask loadTask, long startTime) {
        this.loadTask = loadTask;
        this.startTime = startTime;
    }

    /**
     * Load success alone does nothing; the ad is only handled once rendering succeeds.
     */
    @Override
    public void onSplashLoadSuccess() {

    }

    @Override
    public void onSplashLoadFail(CSJAdError csjAdError) {
        loadTask.splashAd.handleLoadError(csjAdError, loadTask.requestId, startTime);
    }

    @Override
    public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
        LogUtil.debug(TtSplashAd.TAG, "TTSplashAd onSplashAdLoad");
        // A destroyed ad drops the result, so no listener hears about it after teardown.
        if (loadTask.splashAd.getState() == BaseInterstitialAd.STATE_DESTROYED) {
            LogUtil.debug(TtSplashAd.TAG, "TTSplashAd onSplashLoadFail is destroy");
            return;
        }
        if (csjSplashAd == null) {
            loadTask.splashAd.adListener.onLoadFail(loadTask.splashAd.posId, loadTask.requestId, 10004, SystemClock.elapsedRealtime() - startTime);
            loadTask.splashAd.notifyLoadFailed(10004, "tt Splash ad load null");
            LogUtil.warn(TtSplashAd.TAG, "tt Interstitial load null");
            return;
        }
        View splashView = csjSplashAd.getSplashView();
        if (splashView == null) {
            loadTask.splashAd.adListener.onLoadFail(loadTask.splashAd.posId, loadTask.requestId, 10004, SystemClock.elapsedRealtime() - startTime);
            loadTask.splashAd.notifyLoadFailed(10004, "TTSplashAd splashView is empty");
            LogUtil.warn(TtSplashAd.TAG, "tt Interstitial load null");
            return;
        }

        loadTask.splashAd.notifyLoaded(null);
        // Stored so getEcpm and the bid notices in TtSplashAd target this ad; the flags are
        // cleared so the first show and click of the new ad are reported as first.
        loadTask.splashAd.ttSplashAd = csjSplashAd;
        loadTask.splashAd.hasClicked = false;
        loadTask.splashAd.hasShown = false;
        loadTask.splashAd.adListener.onLoadSuccess(loadTask.splashAd.posId, loadTask.requestId, SystemClock.elapsedRealtime() - startTime, TtAdHelper.getEcpm(csjSplashAd));
        loadTask.splashAd.bindSplashListener(csjSplashAd, loadTask.requestId);
        loadTask.splashAd.showSplashView(splashView);
    }

    @Override
    public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
        loadTask.splashAd.handleLoadError(csjAdError, loadTask.requestId, startTime);
    }

}
