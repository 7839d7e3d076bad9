/*
 * Splash ad adapter that builds one full-screen SDK slot at construction and shows the rendered
 * splash inside its own RelativeLayout container. doLoad reports that loading has started. If the
 * SDK is ready, it posts a SplashLoadTask to the main-thread handler at once. If not, it polls on
 * a pool thread for about 600 ms and then posts the task anyway. SplashLoadListener then calls
 * back into handleLoadError, bindSplashListener and showSplashView, which share the
 * package-visible fields. Checks on the base class's destroyed and closed states keep callbacks
 * silent after destroy and let close be reported only once.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ixtavio.cmn.an.device.screen.ScreenUtil;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.cmn.an.res.asset.AssetUtil;
import com.ixtavio.cmn.an.thread.ThreadPool;
import com.ixtavio.mobad.ad.listener.AdEventListener;
import com.ixtavio.mobad.ad.splash.ISplashAd;
import com.ixtavio.mobad.ad.splash.SplashAdConfig;
import com.ixtavio.mobad.ad.splash.SplashParams;
import com.ixtavio.mobad.common.util.ViewHelper;
import com.ixtavio.mobad.base.BaseInterstitialAd;

/**
 * 开屏广告
 */
public class TtSplashAd extends BaseInterstitialAd implements ISplashAd {
    static final String TAG = "TTSplashAd";
    /**
     * Receives load, show, click and close reports, keyed by posId and the request id.
     */
    AdEventListener adListener;
    SplashParams adParams;
    TTAdNative ttAdNative;
    String posId;
    AdSlot adSlot;
    /**
     * Set by SplashLoadListener on render success and cleared by each new load; it may be written
     * on a different thread from the one that reads it for eCPM and bid notices.
     */
    volatile CSJSplashAd ttSplashAd;

    /**
     * Let only the first show and the first click of each loaded ad be flagged as first to the
     * listener; both are reset on render success.
     */
    boolean hasShown = false;
    boolean hasClicked = false;

    private volatile RelativeLayout container;

    private SplashAdConfig adConfig;
    private Context context;

    /**
     * Runs load tasks and the delayed close on the main looper.
     */
    private Handler handler;
    /**
     * Sent with each show report; reset to 0 on every load and replaced through setShowType.
     */
    private int showType;

    public TtSplashAd(Context context, String posId, String codeId, boolean isLandingScreen, SplashParams adParams,
                      TTAdNative ttAdNative, SplashAdConfig adConfig, AdEventListener adListener) {
        super(adConfig.postId, adConfig);
        this.context = context.getApplicationContext();
        this.adListener = adListener;
        this.posId = posId;
        container = new RelativeLayout(this.context);
        this.ttAdNative = ttAdNative;
        this.adConfig = adConfig;

        handler = new Handler(this.context.getMainLooper());

        // Falls back to 1080 by 1920 pixels when the screen size is unknown.
        int w = ScreenUtil.getScreenWidth(this.context) > 0 ? ScreenUtil.getScreenWidth(this.context) : 1080;
        int h = ScreenUtil.getScreenHeight(this.context) > 0 ? ScreenUtil.getScreenHeight(this.context) : 1920;
        // leave room for the bottom area below the splash
        if (isLandingScreen && adParams != null && adParams.bottomArea != null) {
            // Example: a width of 1080 removes (int)(408.02 + 0.5) = 408 px, leaving 1512 of 1920.
            h -= (int) (w * 0.3778f + 0.5f);
        }
        // The image size is given in pixels and the express size is the same area converted to dp.
        adSlot = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(w, h)
                .setExpressViewAcceptedSize(ScreenUtil.pxToDp(this.context, w), ScreenUtil.pxToDp(this.context, h))
                .setCodeId(codeId).setOrientation(isLandingScreen ? 1 : 2).build();
        this.adParams = adParams;
    }

    /**
     * Polls up to 10 times for SDK init, spreading the remaining time budget over the attempts
     * left. It then calls loadSplash whether or not init succeeded, and SplashLoadTask reports the
     * failure if the SDK is still not ready. It returns without loading only when the ad is
     * destroyed.
     */
    private void retryLoad(long timeout, final String requestId) {
        long startTime = SystemClock.elapsedRealtime();
        if (timeout > 0) {
            int i = 0;
            for (i = 0; i < 10; i++) {
                if (TTAdSdk.isInitSuccess()) {
                    LogUtil.debug(TAG, "TTSplashAd loadSplashAd success " + i);
                    break;
                }
                if (getState() == STATE_DESTROYED) {
                    LogUtil.debug(TAG, "TTSplashAd has destroyed");
                    return;
                }
                long diff = timeout - (SystemClock.elapsedRealtime() - startTime);
                // Example: with 600 ms and 100 ms already used at i = 2, the wait is 500 / 8 = 62
                // ms.
                int time = (int) diff / (10 - i);
                if (time > 0) {
                    try {
                        Thread.sleep(time);
                    } catch (Exception e) {
                        LogUtil.debug(TAG, "sleep timeout " + e);
                    }
                } else {
                    // Budget spent: leave the loop and load straight away.
                    break;
                }
            }
            LogUtil.debug(TAG, "TTSplashAd retry count = " + i);
            loadSplash(requestId);
        }
    }

    /**
     * Replaces the container's content with the splash view filling it on a white background, plus
     * a 26 by 12 dp logo badge pinned top-left with 40 px margins. The container is read once into
     * a local, since destroy can null the field.
     */
    void showSplashView(View splashView) {
        if (container == null) {
            return;
        }
        final RelativeLayout cont = container;
        removeContainerViews();
        cont.setBackgroundColor(Color.WHITE);

        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cont.addView(splashView, containerParams);

        View logoView = createLogoView();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenUtil.dpToPx(context, 26.0f), ScreenUtil.dpToPx(context, 12.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.topMargin = 40;
        lp.leftMargin = 40;
        cont.addView(logoView, lp);
    }

    /**
     * Shared by load and render failures. It does nothing once destroyed and reports -20002 when
     * the error object is missing. Otherwise it sends the raw SDK code to the listener and the
     * mapped code to the base class.
     */
    void handleLoadError(CSJAdError error, String requestId, long startTime) {
        if (getState() == STATE_DESTROYED) {
            LogUtil.debug(TAG, "TTSplashAd onSplashLoadFail is destroy");
            return;
        }
        if (error == null) {
            LogUtil.debug(TAG, "TTSplashAd csjAdError is null");
            adListener.onLoadFail(posId, requestId, -20002, SystemClock.elapsedRealtime() - startTime);
            notifyLoadFailed(-1, "tt, error:" + (-20002) + "," + "msg" + ": csjAdError is null");
            return;
        }
        LogUtil.debug(TAG, "TTSplashAd LoadFail msg=" + error.getMsg());
        adListener.onLoadFail(posId, requestId, error.getCode(), SystemClock.elapsedRealtime() - startTime);
        notifyLoadFailed(TtErrorCodeMapper.map(error.getCode()),
                "tt, error:" + error.getCode() + ",msg:" + error.getMsg());
    }

    void bindSplashListener(CSJSplashAd csjSplashAd, final String requestId) {
        if (csjSplashAd == null) {
            LogUtil.debug(TAG, "TTSplashAd csjSplashAd is null");
            return;
        }
        csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                if (getState() == STATE_DESTROYED) {
                    LogUtil.debug(TAG, "TTSplashAd onAdShow is destroy");
                    return;
                }
                LogUtil.debug(TAG, "TTSplashAd onAdShow");
                // Passing !hasShown marks only the first show of this ad as first.
                adListener.onShow(posId, requestId, !hasShown, showType);
                hasShown = true;
                notifyShow();
            }

            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                if (getState() == STATE_DESTROYED) {
                    LogUtil.debug(TAG, "TTSplashAd onAdClicked is destroy");
                    return;
                }
                if (csjSplashAd == null) {
                    LogUtil.debug(TAG, "TTSplashAd onAdClicked csjSplashAd is null");
                    return;
                }
                LogUtil.debug(TAG, "TTSplashAd onAdClicked");
                // The SDK interaction type is translated before it reaches the listener, and only
                // the first click is flagged as first.
                adListener.onClick(posId, requestId, InteractionTypeMapper.map(csjSplashAd.getInteractionType()), !hasClicked);
                hasClicked = true;
                notifyClick();
                // After a click, close is reported 500 ms later even if the SDK never calls
                // onSplashAdClose; whichever path comes second finds the ad closed and is skipped.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getState() == STATE_DESTROYED) {
                            LogUtil.debug(TAG, "TTSplashAd to onAdClose is destroy");
                            return;
                        }
                        if (getState() == STATE_CLOSED) {
                            return;
                        }
                        adListener.onClose(posId, requestId);
                        notifyClose();
                    }
                }, 500);

            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                if (getState() == STATE_DESTROYED) {
                    LogUtil.debug(TAG, "TTSplashAd onSplashAdClose is destroy");
                    return;
                }
                // Already closed, for example by the delayed post after a click, so the close is
                // not reported twice.
                if (getState() == STATE_CLOSED) {
                    return;
                }
                adListener.onClose(posId, requestId);
                notifyClose();
            }
        });
    }

    /**
     * Clears the previous ad so eCPM and bid notices cannot reach it, then runs the load task on
     * the main thread.
     */
    private void loadSplash(String requestId) {
        ttSplashAd = null;
        handler.post(new SplashLoadTask(this, requestId));
    }

    /**
     * Builds the logo badge: a TextView with 2 dp padding on each side and a packaged asset image
     * as its background.
     */
    private View createLogoView() {
        Context context = this.context;
        TextView textView = new TextView(context);
        textView.setPadding(ScreenUtil.dpToPx(context, 2.0f), ScreenUtil.dpToPx(context, 2.0f), ScreenUtil.dpToPx(context, 2.0f), ScreenUtil.dpToPx(context, 2.0f));
        ViewHelper.setBackground(textView, AssetUtil.loadDrawable(context, "opos-splash-ad-logo.png"));
        return textView;
    }

    private void removeContainerViews() {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /** The splash shows in getView, which the caller has put on screen; show only moves the state. */
    @Override
    protected boolean doShow(Activity activity) {
        return true;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    /**
     * Pause and resume have no effect for this adapter.
     */
    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public View getView() {
        // Null after destroy.
        return container;
    }

    @Override
    public boolean hasExtraView() {
        return false;
    }

    @Override
    public int getEcpm() {
        // Null until a render succeeds for the current load, and reset by each new load.
        return TtAdHelper.getEcpm(ttSplashAd);
    }

    @Override
    public void notifyBidWin(int secondPrice) {
        TtAdHelper.sendWinNotice(ttSplashAd);
    }

    @Override
    public void notifyBidLoss(int winPrice, String adnId, int secondPrice) {
        TtAdHelper.sendLossNotice(ttSplashAd, winPrice);
    }

    @Override
    public void destroy() {
        // The base class is destroyed first so that pending callbacks, the delayed close and
        // SplashLoadTask see the destroyed state; SplashLoadTask also stops on the cleared
        // ttAdNative.
        super.destroy();
        ttAdNative = null;
        removeContainerViews();
        container = null;
        adConfig = null;
        adParams = null;
    }

    @Override
    protected boolean doLoad(String requestId) {
        // Always returns true; the outcome arrives later through the listener.
        adListener.onLoadStart();
        showType = 0;
        if (!TTAdSdk.isInitSuccess()) {
            LogUtil.debug(TAG, "TTSplashAd splash but not init delay");
            final String reqId = requestId;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    retryLoad(600, reqId);
                }
            };
            // Polling sleeps, so it runs on a pool thread instead of the main thread.
            ThreadPool.execute(runnable);
        } else {
            loadSplash(requestId);
        }
        return true;
    }

    @Override
    public void setShowType(int eventType) {
        // Applies to the next show report, until the next load resets it to 0.
        showType = eventType;
    }
}
