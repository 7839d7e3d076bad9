/*
 * Loads and shows one full-screen video ad from the TT ad SDK. doLoad waits for the SDK to finish
 * initializing, then loadAd requests the ad. On success, bindAd moves to the main thread. There,
 * the callable given to notifyLoaded attaches the interaction listener and stores the ad in
 * fullScreenVideoAd. doShow, getEcpm and the bid notices all work on that stored ad. The show mode
 * and the first-click flag are shared between these steps and the SDK callbacks.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.ad.callback.AdCallback;
import com.ixtavio.mobad.ad.stats.AdStatsReporter;
import com.ixtavio.mobad.base.BaseInterstitialAd;
import com.ixtavio.mobad.util.poll.ConditionPoller;

import java.util.concurrent.Callable;

public class TtFullScreenVideoAd extends BaseInterstitialAd {
    static final String TAG = "TTInterstitialVideoAd";

    String adId;
    AdStatsReporter reporter;
    /**
     * Show type passed to reportShow. doLoad resets it to 0, so a setShowType call made before
     * doLoad is overwritten.
     */
    int mode;
    /**
     * Set only inside the notifyLoaded callable in bindAd, and cleared by destroy.
     */
    TTFullScreenVideoAd fullScreenVideoAd;
    AdCallback listener;
    /**
     * Main-thread handler used to deliver click notifications.
     */
    Handler mainHandler;
    private Context context;
    private String codeId;
    private final boolean portrait;
    private TTAdNative ttAdNative;

    /**
     * Lets reportClick mark only the first click after each bind: the first click passes true,
     * later clicks pass false, and bindAd resets the flag.
     */
    boolean interactionReported = false;

    public  TtFullScreenVideoAd(Activity activity,
                                String adId,
                                String codeId,
                                boolean portrait,
                                int postId,
                                TTAdNative ttAdNative,
                                AdCallback listener,
                                AdStatsReporter reporter) {
        super(postId, listener);
        this.context = activity.getApplicationContext();
        this.reporter = reporter;
        this.adId = adId;
        this.codeId = codeId;
        this.portrait = portrait;
        this.ttAdNative = ttAdNative;
        this.listener = listener;
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    protected boolean doLoad(final String requestId) {
        reporter.markLoadStart();
        this.mode = 0;
        // Waits for SDK initialization and stops waiting if the ad is destroyed; the load result
        // arrives later through notifyLoaded or notifyLoadFailed.
        ConditionPoller.poll(600, 10, new ConditionPoller.ConditionCheck() {
            @Override
            public boolean isReady() {
                return TTAdSdk.isInitSuccess();
            }

            @Override
            public boolean isCancelled() {
                return getState() == STATE_DESTROYED;
            }
        }, new Runnable() {
            @Override
            public void run() {
                loadAd(requestId);
            }
        }, true);
        return true;
    }

    @Override
    protected boolean doShow(Activity ctx) {
        if(ctx == null) {
            LogUtil.debug(TAG, "doShow but null activity");
            return false;
        }
        // Depends on fullScreenVideoAd having been stored by a completed bindAd.
        fullScreenVideoAd.showFullScreenVideoAd(ctx);
        return true;
    }

    private void bindAd(final TTFullScreenVideoAd ad, final String requestId) {
        Handler handler = new Handler(context.getMainLooper());
        // Posted to the main looper, so notifyLoaded and the listener setup run on the main thread
        // whatever thread the SDK's load callback used.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is attached and the ad stored only when notifyLoaded invokes this
                // callable.
                notifyLoaded(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        interactionReported = false;
                        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                LogUtil.debug(TAG, "TTInterstitialVideoAd onAdShow");
                                reporter.reportShow(adId, requestId, true, mode);
                                notifyShow();
                            }

                            @Override
                            public void onAdVideoBarClick() {
                                LogUtil.debug(TAG, "TTInterstitialVideoAd onAdVideoBarClick");

                                // Reads the stored field rather than the bound ad. A click after
                                // destroy has cleared it is dropped, and the local copy keeps one
                                // reference for both the check and the interaction-type lookup.
                                TTFullScreenVideoAd currentAd = fullScreenVideoAd;
                                if(getState() != STATE_DESTROYED && currentAd != null) {
                                    reporter.reportClick(adId, requestId, InteractionTypeMapper.map(currentAd.getInteractionType()), !interactionReported);
                                    interactionReported = true;
                                    // Click notification is posted to the main thread, while show
                                    // and close notify directly on the callback's thread.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyClick();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onAdClose() {
                                LogUtil.debug(TAG, "TTInterstitialVideoAd onAdClose");
                                reporter.reportClose(adId, requestId);
                                notifyClose();
                            }

                            @Override
                            public void onVideoComplete() {
                                LogUtil.debug(TAG, "TTInterstitialVideoAd onVideoComplete");
                                // listener is nulled by destroy, so a completion after destroy is
                                // ignored.
                                if (getState() != STATE_DESTROYED && listener != null) {
                                    listener.onVideoComplete();
                                }
                            }

                            @Override
                            public void onSkippedVideo() {
                                LogUtil.debug(TAG, "TTInterstitialVideoAd onSkippedVideo");
                            }
                        });
                        ad.setShowDownLoadBar(true);
                        fullScreenVideoAd = ad;
                        return true;
                    }
                });
            }
        });
    }

    private void loadAd(final String requestId) {
        // When the SDK is still not initialized, the failure is reported as -20001 with zero
        // elapsed time and the base class gets -1.
        if (!TTAdSdk.isInitSuccess()) {
            reporter.reportFail(adId, requestId, -20001, 0L, "tt error not init");
            notifyLoadFailed(-1, "tt error not init");
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                // 1: vertical, 2: horizontal
                .setOrientation(portrait ? 1 : 2)
                .build();

        final long startTime = SystemClock.elapsedRealtime();
        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                LogUtil.debug(TAG, "TTInterstitialVideoAd onError msg=" + s);
                reporter.reportFail(adId, requestId, i, SystemClock.elapsedRealtime() - startTime, s);
                // The reporter gets the raw SDK code; the base class gets the mapped code and a
                // message prefixed with "tt error:".
                notifyLoadFailed(TtErrorCodeMapper.map(i), "tt error:" + s);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                LogUtil.debug(TAG, "TTInterstitialVideoAd onFullScreenVideoAdLoad");
                // A success callback with no ad counts as a failure: -20000 to the reporter and -1
                // to the base class.
                if (ad == null) {
                    reporter.reportFail(adId, requestId, -20000, SystemClock.elapsedRealtime() - startTime, "null response");
                    notifyLoadFailed(-1, "tt error with null response");
                } else {
                    // The load is reported with the ad's eCPM before binding; notifyLoaded runs
                    // later from the posted main-thread task.
                    reporter.reportLoaded(adId, requestId, SystemClock.elapsedRealtime() - startTime, TtAdHelper.getEcpm(ad));
                    bindAd(ad, requestId);
                }
            }

            @Override
            public void onFullScreenVideoCached() {
                LogUtil.debug(TAG, "TTInterstitialVideoAd onFullScreenVideoCached");
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                LogUtil.debug(TAG, "TTInterstitialVideoAd onFullScreenVideoCached");
            }
        });
    }

    @Override
    public void setShowType(int mode) {
        this.mode = mode;
    }

    @Override
    public void destroy() {
        // The callbacks check the destroyed state and nulls, so clearing the ad and listener here
        // stops later clicks and completions from reaching them.
        super.destroy();
        this.fullScreenVideoAd = null;
        this.listener = null;
    }

    @Override
    public void notifyBidWin(int price) {
        // Sends the win notice for the currently stored ad through TtAdHelper.
        TtAdHelper.sendWinNotice(fullScreenVideoAd);
    }

    @Override
    public void notifyBidLoss(int second, String win_id, int win_price) {
        // Passes only the second-price value on to the loss notice.
        TtAdHelper.sendLossNotice(fullScreenVideoAd, second);
    }

    @Override
    public int getEcpm() {
        // eCPM of the ad stored by the latest bindAd.
        return TtAdHelper.getEcpm(fullScreenVideoAd);
    }
}
