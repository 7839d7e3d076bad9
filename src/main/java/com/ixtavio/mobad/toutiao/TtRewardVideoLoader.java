/*
 * Loads and shows one ByteDance reward video for a placement, building on the base reward-ad state
 * machine. doLoad waits through ConditionPoller for the SDK to finish initializing, and
 * loadRewardVideo then requests an ad and reports the outcome with the elapsed time. On success, a
 * RewardShowTask is posted to the main handler; its callable, passed to notifyLoaded, attaches the
 * event listener and stores the ad in rewardVideoAd. doShow shows that ad in the stored activity,
 * or else hands it through TtAdCache to a transit activity. The package-private fields are shared
 * with the listener classes, and destroy clears the ad, the cache entry and the activity.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public class TtRewardVideoLoader extends com.ixtavio.mobad.reward.BaseRewardAd {

    /**
     * Also used as the log tag by RewardInteractionListener.
     */
    static final String TAG = "TTRewardedVideoAd";

    private Activity activity;
    private Context appContext;
    private String codeId;
    private boolean portrait;
    private TTAdNative ttAdNative;
    String posId;
    Handler mainHandler;
    private String cacheKey;
    /**
     * volatile so a value written from one thread, whether by RewardShowCallable.call or by the
     * click callback, is seen when read from another.
     */
    volatile boolean clickReported = false;
    /**
     * Reset to 0 on each load and sent with the show report; setShowType overrides it.
     */
    int showType = 0;
    com.ixtavio.mobad.ad.stats.AdStatsReporter reporter;

    /**
     * Set only by RewardShowCallable.call; it is null before a load completes and after destroy,
     * and doShow, getEcpm and the bid notices all read it.
     */
    TTRewardVideoAd rewardVideoAd;

    public TtRewardVideoLoader(Context context, String posId, String codeId, boolean portrait, int postId, TTAdNative ttAdNative, com.ixtavio.mobad.ad.listener.AdListener callback, com.ixtavio.mobad.ad.stats.AdStatsReporter reporter) {
        super(postId, callback);
        // An activity is kept only when the context is one; otherwise doShow takes the
        // transit-activity path.
        if (context instanceof Activity)
            this.activity = (Activity) context;
        this.reporter = reporter;
        this.appContext = context.getApplicationContext();
        this.posId = posId;
        this.codeId = codeId;
        this.portrait = portrait;
        this.ttAdNative = ttAdNative;
        // Built on the application context's main looper, so posted tasks run on the main thread.
        mainHandler = new Handler(appContext.getMainLooper());
    }

    /**
     * Moves the hand-off of a loaded ad from the SDK callback onto the main thread.
     */
    private void postShowTask(TTRewardVideoAd ad, String requestId) {
        RewardShowTask task = new RewardShowTask(this, ad, requestId);
        mainHandler.post(task);
    }

    /**
     * The SDK init check is done again here. ConditionPoller.poll may still run this after the wait
     * has used up its retries.
     */
    private void loadRewardVideo(final String requestId) {
        if (!TTAdSdk.isInitSuccess()) {
            reporter.reportFail(posId, requestId, -20001, 0L, "tt error not init");
            notifyLoadFailed(-1, "tt error not init");
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setUserID("")
                .setOrientation(portrait ? 1 : 2)
                .build();
        // The start time from which each load report measures the elapsed milliseconds.
        final long start = SystemClock.elapsedRealtime();

        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String s) {
                com.ixtavio.cmn.an.log.LogUtil.debug(TAG, "TTRewardedVideoAd onError msg=" + s);
                // The report gets the SDK's raw code, while the caller gets the code mapped by
                // TtErrorCodeMapper.
                reporter.reportFail(posId, requestId, code, SystemClock.elapsedRealtime() - start, s);
                notifyLoadFailed(TtErrorCodeMapper.map(code), "tt,code:" + code + ",msg:" + s);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                com.ixtavio.cmn.an.log.LogUtil.debug(TAG, "TTRewardedVideoAd onRewardVideoAdLoad");
                if (ad == null) {
                    reporter.reportFail(posId, requestId, -20000, SystemClock.elapsedRealtime() - start, "null ad");
                    notifyLoadFailed(-1, "tt, load with null ad");
                    return;
                }
                // The load is reported, with its eCPM, before the show task is posted.
                reporter.reportLoaded(posId, requestId, SystemClock.elapsedRealtime() - start, TtAdHelper.getEcpm(ad));

                postShowTask(ad, requestId);
            }


            // The cache callbacks are only logged; the load counts as done at onRewardVideoAdLoad,
            // without waiting for caching.
            @Override
            public void onRewardVideoCached() {

                com.ixtavio.cmn.an.log.LogUtil.debug(TAG, "TTRewardedVideoAd onRewardVideoCached");
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                com.ixtavio.cmn.an.log.LogUtil.debug(TAG, "TTRewardedVideoAd onRewardVideoCached");
            }
        });
    }

    private String buildCacheKey() {
        // Unique per call by time: posId "p1" at 12345 ms gives "p1_12345".
        return posId + "_" + System.currentTimeMillis();
    }

    @Override
    protected boolean doLoad(final String requestId) {
        this.reporter.markLoadStart();
        this.showType = 0;
        // Waits for SDK init, checking every 600 ms up to 10 times. It stops early when the state
        // becomes 5, which is the state doShow also treats as destroyed.
        com.ixtavio.mobad.util.poll.ConditionPoller.poll(600L, 10, new com.ixtavio.mobad.util.poll.ConditionPoller.ConditionCheck() {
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
                loadRewardVideo(requestId);
            }
        }, true);
        // Returns at once; the outcome arrives later through notifyLoaded or notifyLoadFailed.
        return true;
    }

    /**
     * Shows in the activity the loader was made with, else in a transit activity; the activity
     * given to show is not used.
     */
    @Override
    protected boolean doShow(Activity host) {
        // A local copy, so the posted runnable still has the ad even if destroy sets the field to
        // null before it runs.
        final TTRewardVideoAd ad = rewardVideoAd;
        if (ad == null) {
            com.ixtavio.cmn.an.log.LogUtil.debug(TAG, "null tt ad");
            return false;
        }
        if (activity != null) {
            com.ixtavio.mobad.core.thread.ThreadUtil.runOnMain(new Runnable() {
                @Override
                public void run() {
                    // The state is checked again on the main thread because destroy can run
                    // between posting and execution.
                    if (getState() == STATE_DESTROYED) {
                        com.ixtavio.cmn.an.log.LogUtil.debug(TAG, "show ad error destroy state");
                        return;
                    }
                    ad.showRewardVideoAd(activity);
                }
            });
        } else {
            // The key is stored in a field so destroy can remove an ad that the transit activity
            // has not taken yet.
            cacheKey = buildCacheKey();
            TtAdCache.put(cacheKey, ad);
            com.ixtavio.cmn.an.transactivity.api.TransActivityLauncher.start(appContext, new TtRewardActivity(cacheKey));
        }
        return true;
    }

    @Override
    public boolean isReady() {
        // Ready only in the loaded state, which the base class sets.
        return getState() == STATE_LOADED;
    }

    @Override
    public int getEcpm() {
        return TtAdHelper.getEcpm(rewardVideoAd);
    }

    @Override
    public void notifyBidLoss(int errCode, String msg, int bidEcpm) {
        // Only the error code is passed to the SDK; msg and bidEcpm are not.
        TtAdHelper.sendLossNotice(rewardVideoAd, errCode);
    }

    @Override
    public void setShowType(int showType) {
        this.showType = showType;
    }

    @Override
    public void notifyBidWin(int realPrice) {
        TtAdHelper.sendWinNotice(rewardVideoAd);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Removes any cached ad that was never shown. With a null key this depends on how
        // TtAdCache handles null: it finds nothing.
        TtAdCache.remove(cacheKey);
        // After this, doShow returns false until a new load stores another ad.
        rewardVideoAd = null;
        this.activity = null;
    }

    /**
     * Runs inside the transit activity and shows the cached ad there.
     */
    public static class TtRewardActivity extends com.ixtavio.cmn.an.transactivity.api.TransActivityCallback {
        String cacheKey;

        public TtRewardActivity(String key) {
            this.cacheKey = key;
        }

        @Override
        public void onCreate(Activity activity, Bundle savedInstanceState) {
            super.onCreate(activity, savedInstanceState);

            com.ixtavio.cmn.an.log.LogUtil.debug(TAG, "onCreate ");
            // Removing the ad, rather than just reading it, means each cache key can be shown at
            // most once.
            TTRewardVideoAd rewardVideoAd = TtAdCache.remove(cacheKey);
            if (rewardVideoAd == null) {
                com.ixtavio.cmn.an.log.LogUtil.debug(TAG, "error null ad");
                activity.finish();
                return;
            }
            rewardVideoAd.showRewardVideoAd(activity);
        }

        @Override
        public void onStop(Activity activity) {
            super.onStop(activity);
            // The transit activity is finished whenever it stops, so it is not left behind once
            // the ad screen is gone.
            activity.finish();
            com.ixtavio.cmn.an.log.LogUtil.debug(TAG, "finish activity");
        }
    }

}
