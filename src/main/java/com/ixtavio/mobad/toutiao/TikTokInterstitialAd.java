/*
 * Adapts the SDK's full-screen video ad to BaseInterstitialAd. doLoad waits for SDK init, then
 * requests an ad whose orientation follows the activity. FullScreenLoadListener stores the result
 * in fullScreenAd, and bindVideoCallbacks attaches a listener that reports show, click and close
 * to the stats reporter and the base class. doShow plays the stored ad in the given activity. Bid
 * notices and eCPM go through TtAdHelper with the stored ad.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.ad.config.AdParams;
import com.ixtavio.mobad.ad.stats.AdStatsReporter;
import com.ixtavio.mobad.base.BaseInterstitialAd;
import com.ixtavio.mobad.util.poll.ConditionPoller;

public class TikTokInterstitialAd extends BaseInterstitialAd{
    static final String TAG = "TTInterstitialAd";
    private TTAdNative adNative;
    /**
     * Sent with each show report; setShowType sets it.
     */
    private int adStyle;
    private String codeId;
    String posId;
    TTFullScreenVideoAd fullScreenAd;
    private Activity activity;
    /**
     * Reset on each bind; it lets the reporter tell an ad's first click from later ones.
     */
    private volatile boolean clickReported = false;
    AdStatsReporter reporter;

    public TikTokInterstitialAd(Activity activity, String posId, String codeId, int postId, TTAdNative ttAdNative
            , AdParams adParams, AdStatsReporter reporter) {
        super(postId, adParams);
        this.activity = activity;
        this.reporter = reporter;
        this.posId = posId;
        this.codeId = codeId;
        adNative = ttAdNative;
    }

    /**
     * Does nothing for a null ad or a destroyed instance. The show, click and close handlers each
     * check the state again before reporting.
     */
    void bindVideoCallbacks(final TTFullScreenVideoAd fullScreenVideoAd,final String requestId){
        if(fullScreenVideoAd == null){
            LogUtil.debug(TAG,"TTInterstitialAd is null");
            return;
        }

        if (getState() == STATE_DESTROYED){
            LogUtil.debug(TAG, "TTInterstitialAd destroy");
            return;
        }
        clickReported = false;
        fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener(){

            @Override
            public void onAdShow() {
                if (getState() == STATE_DESTROYED) {
                    return;
                }
                LogUtil.info(TAG,"TTInterstitialAd onAdShow");
                reporter.reportShow(posId,requestId,true,adStyle);
                notifyShow();
            }

            @Override
            public void onAdVideoBarClick() {
                LogUtil.info(TAG,"TTInterstitialAd onAdVideoBarClick");
                TTFullScreenVideoAd ad = fullScreenVideoAd;
                if (getState() == STATE_DESTROYED || ad == null) {
                    return;
                }
                // The first bar click on a bound ad reports true for the first-click flag, and any
                // later click reports false.
                reporter.reportClick(posId,requestId, InteractionTypeMapper.map(ad.getInteractionType()),!clickReported);
                clickReported = true;
                notifyClick();
            }

            @Override
            public void onAdClose() {
                if (getState() == STATE_DESTROYED) {
                    return;
                }
                LogUtil.info(TAG,"TTInterstitialAd onAdClose");
                reporter.reportClose(posId,requestId);
                notifyClose();
            }

            @Override
            public void onSkippedVideo() {
                LogUtil.info(TAG,"TTInterstitialAd onSkippedVideo");
            }

            @Override
            public void onVideoComplete() {
                LogUtil.info(TAG,"TTInterstitialAd onVideoComplete");
            }
        });
    }



    @Override
    protected boolean doLoad(final String requestId) {
        this.reporter.markLoadStart();
        // Style resets to 0 on every load, so setShowType must come after doLoad to take effect.
        this.adStyle = 0;

        // Loads once the SDK has finished initializing, unless the ad is destroyed first.
        ConditionPoller.poll(600, 10, new ConditionPoller.ConditionCheck() {
            public boolean isReady() {
                return TTAdSdk.isInitSuccess();
            }

            public boolean isCancelled() {
                return TikTokInterstitialAd.this.getState() == STATE_DESTROYED;
            }
        }, new Runnable() {
            public void run() {
                TikTokInterstitialAd.this.loadVideoAd(requestId);
            }
        }, true);
        // Returns true at once; the outcome arrives later through the load listener or
        // notifyLoadFailed.
        return true;
    }

    private void loadVideoAd(final String requestId) {
        // Without an activity the request is dropped, with no failure report.
        if(activity == null){
            LogUtil.info(TAG, "activity is null");
            return;
        }
        // Checked again before the request is built; a failure here is reported with zero elapsed
        // time and code -1 to the base class.
        if (!TTAdSdk.isInitSuccess()) {
            this.reporter.reportFail(this.posId, requestId, -20001, 0L, "tt error not init");
            notifyLoadFailed(-1, "tt error not init");
            return;
        }
        // Portrait (value 1 in Android's requested-orientation constants) maps to 1; any other
        // requested orientation, including unspecified, maps to 2.
        int orientation = activity.getRequestedOrientation() == 1 ? 1 : 2;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setOrientation(orientation) //设置当次请求广告的视频方向，用于标明当前代码位需要的视频手机横竖屏版本。
                .build();

        // Load time is measured from here rather than from doLoad, so the time spent waiting for
        // init is not counted.
        final long loadStartTime = SystemClock.elapsedRealtime();
        adNative.loadFullScreenVideoAd(adSlot, new FullScreenLoadListener(this,requestId,loadStartTime));
    }

    @Override
    public void notifyBidLoss(int ecpm, String adn, int winnerEcpm) {
        TtAdHelper.sendLossNotice(this.fullScreenAd, ecpm);
    }

    @Override
    public void destroy() {
        // After the base class is destroyed, the activity and the ad are cleared, so a later
        // doShow only logs and bid calls pass null to TtAdHelper.
        super.destroy();
        this.activity = null;
        this.fullScreenAd = null;
    }

    @Override
    public void notifyBidWin(int price) {
        TtAdHelper.sendWinNotice(this.fullScreenAd);
    }

    @Override
    protected boolean doShow(Activity activity) {
        LogUtil.debug(TAG,"doShow");

        // Only a null activity returns false; the method returns true even when no ad is held and
        // nothing is shown.
        if(activity == null){
            LogUtil.info(TAG,"doShow but null activity");
            return false;
        }

        if(TikTokInterstitialAd.this.fullScreenAd != null){
            fullScreenAd.showFullScreenVideoAd(activity);
        }else{
            LogUtil.debug(TAG,"mTTInteractionAd is null");
        }

        return true;
    }

    @Override
    public void setShowType(int adFormatType) {
        this.adStyle = adFormatType;
    }

    @Override
    public int getEcpm() {
        return TtAdHelper.getEcpm(this.fullScreenAd);
    }
}
