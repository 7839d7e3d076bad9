/*
 * Adapts the SDK's UnifiedInterstitialAD to BaseInterstitialAd. doLoad records the token and start
 * time and requests either a full-screen or a normal interstitial. doShow later shows the same
 * kind on the main thread. InterstitialADListener turns SDK callbacks into AdStatsReporter events
 * and base class notifications, with times measured from doLoad. The clicked flag lets the
 * reporter tell a first click from repeat clicks.
 */
package com.ixtavio.mobad.gdt;

import android.app.Activity;
import android.os.SystemClock;

import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.ad.interstitial.AdConfig;
import com.ixtavio.mobad.ad.interstitial.InterstitialCallback;
import com.ixtavio.mobad.ad.stats.AdStatsReporter;
import com.ixtavio.mobad.base.BaseInterstitialAd;
import com.ixtavio.mobad.core.thread.ThreadUtil;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.concurrent.Callable;

public class GdtInterstitialAd extends BaseInterstitialAd {
    private UnifiedInterstitialAD interstitialAD;
    private AdStatsReporter reporter;
    /**
     * volatile because SDK callbacks and the callable given to notifyLoaded both write it; it is
     * true after the first click is reported.
     */
    private volatile boolean clicked = false;
    private String slotId;
    private String token;
    private String gdtPosId;
    private String unitId;
    /**
     * Fixed at construction from AdConfig, or false when none is given; it selects both the load
     * call and the show call, so the two always match.
     */
    private final boolean fullScreen;
    /**
     * Set through setEcpm and reset to 0 by each doLoad; it is sent with the exposure report.
     */
    private int ecpm;

    /**
     * Time at doLoad in elapsedRealtime terms; each load and failure report gives the time since
     * then.
     */
    private long loadStartTime;

    class InterstitialADListener implements UnifiedInterstitialADListener {
        @Override
        public void onADClicked() {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onADClicked");
            // The last argument is true only while the flag is still false, so only the first
            // click after a reset is marked as new.
            reporter.reportClick(slotId, token, "", !clicked);
            clicked = true;
            notifyClick();
        }

        @Override
        public void onADClosed() {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onADClosed");
            reporter.reportClose(slotId, token);
            GdtInterstitialAd.this.notifyClose();
        }

        @Override
        public void onADExposure() {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onADExposure");
            reporter.reportExposure(slotId, token, true, ecpm);
            notifyShow();
        }

        @Override
        public void onADLeftApplication() {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onADLeftApplication");

        }

        @Override
        public void onADOpened() {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onADOpened");
        }

        @Override
        public void onADReceive() {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onADReceive");
        }

        @Override
        public void onNoAD(AdError adError) {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onNoAD msg=" + adError.getErrorMsg());
            reporter.reportFail(slotId, token, adError.getErrorCode(),
                    SystemClock.elapsedRealtime() - loadStartTime, ErrorUtil.build(adError.getErrorCode(), adError.getErrorMsg()));
            notifyLoadFailed(ErrorCodeUtil.convert(adError.getErrorCode()), "gdt,code:" + adError.getErrorCode() + ", msg:" + adError.getErrorMsg());
        }

        @Override
        public void onRenderFail() {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onRenderFail");
            // A render failure carries no SDK error, so the report uses -1 and the callback gets
            // the converted code for -1.
            reporter.reportFail(slotId, token, -1,
                    SystemClock.elapsedRealtime() - loadStartTime, ErrorUtil.build(6000, "un Fail"));
            notifyLoadFailed(ErrorCodeUtil.convert(-1), "gdt,code: -1, msg: render fail");
        }

        @Override
        public void onRenderSuccess() {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onRenderSuccess");
            reporter.reportLoaded(slotId, token, SystemClock.elapsedRealtime() - loadStartTime, BiddingUtil.getBidInfo(interstitialAD));
            // The callable clears the click flag; when it runs is up to the base class.
            notifyLoaded(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    clicked = false;
                    return true;
                }
            });
        }

        @Override
        public void onVideoCached() {
            LogUtil.info("GDTInterstitialAd", "GDTInterstitialAd onVideoCached");
        }
    }

    public GdtInterstitialAd(Activity activity, String unitId, String slotId, String gdtPosId, int postId, InterstitialCallback callback, AdStatsReporter reporter, AdConfig adConfig) {
        super(postId, callback);
        this.reporter = reporter;
        this.slotId = slotId;
        this.gdtPosId = gdtPosId;
        this.unitId = unitId;
        fullScreen = (adConfig != null) ? adConfig.fullScreen : false;

        createInterstitialAd(activity);
    }

    private void createInterstitialAd(Activity activity) {
        // The listener is an inner-class instance, so each callback reads this object's slotId,
        // token and ecpm at the moment it fires.
        interstitialAD = new UnifiedInterstitialAD(activity, gdtPosId, new InterstitialADListener());
    }

    @Override
    public void notifyBidWin(int secondToWinBid) {
        BiddingUtil.notifyWin(interstitialAD);
    }

    @Override
    public void notifyBidLoss(int secondToWinBid, String winApdId, int price) {
        BiddingUtil.notifyLoss(secondToWinBid, interstitialAD);
    }

    @Override
    public void destroy() {
        // The base destroy runs first; then any showing ad is closed before the SDK object is
        // destroyed and the reference dropped.
        super.destroy();
        if (interstitialAD != null) {
            interstitialAD.close();
            interstitialAD.destroy();
        }

        interstitialAD = null;
    }

    @Override
    public void setEcpm(int ecpm) {
        this.ecpm = ecpm;
    }

    @Override
    public int getEcpm() {
        return BiddingUtil.getEcpm(this, interstitialAD);
    }

    @Override
    protected boolean doShow(final Activity activity) {
        if (activity == null) {
            LogUtil.info("GDTInterstitialAd", "doShow" + " but null activity");
            return false;
        }
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because destroy may run between posting and
                // running and it sets interstitialAD to null.
                if (getState() == STATE_DESTROYED) {
                    LogUtil.info("GDTInterstitialAd", "show ad error destroy state");
                    return;
                }
                if (fullScreen) {
                    interstitialAD.showFullScreenAD(activity);
                } else {
                    interstitialAD.show(activity);
                }
            }
        });
        return true;
    }

    @Override
    protected boolean doLoad(String token) {
        // The token is stored first because every listener callback reports with it, and ecpm is
        // cleared so an earlier load's value is not reported for this one.
        this.token = token;
        reporter.markLoadStart();
        ReportUtil.prepare(reporter);
        ecpm = 0;
        loadStartTime = SystemClock.elapsedRealtime();
        if (fullScreen) {
            interstitialAD.loadFullScreenAD();
        } else {
            interstitialAD.loadAD();
        }
        return true;
    }
}
