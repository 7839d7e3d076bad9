/*
 * Loads and renders one express banner from the SDK inside a FrameLayout that the host can take
 * from getView before any ad exists. A load starts only through the ExposureTracker: setBidPrice
 * stores the price and triggers it, and the tracker's listener runs loadAd. The request listener
 * in loadAd checks the result, wires the interaction and dislike callbacks and renders the ad.
 * Each outcome goes both to the tracker event and to the host callback, with the current bid price
 * and the elapsed time. The last rendered ad is kept for eCPM and bid notices, and it is destroyed
 * when replaced or released.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.ad.banner.AdSizeInfo;
import com.ixtavio.mobad.common.util.ExposureTracker;

import java.util.List;

/**
 * 头条广告sdk—>banner广告
 *
 */
public class TtBannerAd implements BannerAdDelegate {
    /**
     * Parent for the dislike dialog; cleared in release.
     */
    private Activity activity;
    /**
     * Application context, used to build the container.
     */
    private Context context;
    private BannerAdHost.Callback adCallback;

    private TTAdNative ttAdNative;
    private String codeId;
    private String posId;
    /**
     * Width in the accepted express size of each request; setWidth changes it for later loads
     * only.
     */
    private int width;
    /**
     * Ad currently rendered in the container; null until the first render success and again after
     * release.
     */
    private TTNativeExpressAd expressAd;
    private FrameLayout container;
    /**
     * Decides when a load runs; its listener is the only caller of loadAd.
     */
    private ExposureTracker tracker;
    /**
     * Price string attached to every host callback; empty until setBidPrice is called.
     */
    private String bidPrice = "";
    /**
     * When true, each loaded ad is set to rotate every 30 seconds.
     */
    private boolean slideEnabled;

    public TtBannerAd(Activity activity, String posId, int width, final AdSizeInfo adSizeInfo,
                      String codeId, TTAdNative ttAdNative, boolean slideEnabled,
                      BannerAdHost.Callback adCallback) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.adCallback = adCallback;
        this.posId = posId;
        this.width = width;

        this.codeId = codeId;
        this.ttAdNative = ttAdNative;
        this.slideEnabled = slideEnabled;

        container = new FrameLayout(context);
        tracker = new ExposureTracker(new ExposureTracker.TrackerListener() {
            @Override
            public void onTrigger(ExposureTracker.TrackerEvent event) {
                // Reads the field at the moment the tracker fires, so the price stored by
                // setBidPrice just before trigger is the one this load's callbacks carry.
                loadAd(event, adSizeInfo, bidPrice);
            }
        });
    }

    /**
     * Gives width divided by height of the requested size, falling back to 6 when the size is null
     * or a side is not positive; for example, 640 by 100 gives 6.4.
     */
    private float calcAspectRatio(AdSizeInfo size) {
        float ratio = 6.0f;
        if (size != null && size.height > 0 && size.width > 0) {
            ratio = (float) size.width / size.height;
        }
        return ratio;
    }

    /**
     * Destroys the previously held ad before replacing it, so only one rendered ad is kept alive.
     */
    private void setExpressAd(TTNativeExpressAd expressAd) {
        if (this.expressAd != null) {
            this.expressAd.destroy();
        }
        this.expressAd = expressAd;
    }

    private void loadAd(final ExposureTracker.TrackerEvent event, final AdSizeInfo adSizeInfo, final String bidPrice) {
        if (!TTAdSdk.isInitSuccess()) {
            event.onFail();
            adCallback.onLoadFailed(posId, bidPrice, -20001, -1, 0L, "tt error not init");
            return;
        }

        // Example: width 360 with the default ratio 6 gives a height of Math.round(60.0) = 60.
        int width = this.width;
        float ratio = calcAspectRatio(adSizeInfo);
        int height = Math.round(width / ratio);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(width, height)
                .setAdCount(1)
                .setImageAcceptedSize(600, 100)
                .build();

        // Base for the elapsed time in every report from this request, render results included.
        final long startTime = SystemClock.elapsedRealtime();
        ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                LogUtil.debug("TTSmallBanner", "TTBannerAd onError msg=" + s);
                // The raw SDK code goes to the host along with its TtErrorCodeMapper translation.
                event.onFail();
                adCallback.onLoadFailed(posId, bidPrice, i, TtErrorCodeMapper.map(i),
                        SystemClock.elapsedRealtime() - startTime, "tt, error:" + i + ",msg:" + s);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                LogUtil.debug("TTSmallBanner", "TTBannerAd onNativeExpressAdLoad");
                // The host was torn down while the request was running. The result is destroyed and
                // reported as a failure so the bidding flow still finishes.
                if (adCallback.isDestroyed()) {
                    // Every returned ad is destroyed, because none of them will be kept or shown.
                    if (list != null) {
                        for (TTNativeExpressAd ad : list) {
                            if (ad != null) {
                                ad.destroy();
                            }
                        }
                    }
                    adCallback.onLoadFailed(posId, bidPrice, -20000, -20000, SystemClock.elapsedRealtime() - startTime, "tt banner has destroy");
                    event.onFail();
                    return;
                }
                // An empty or null list and a null first element are reported with the same codes
                // and message.
                if (list == null || list.size() <= 0) {
                    event.onFail();
                    adCallback.onLoadFailed(posId, bidPrice, -20000, -1, SystemClock.elapsedRealtime() - startTime, "tt banner load null");
                    return;
                }
                // Only the first ad is used, matching the single ad requested.
                final TTNativeExpressAd expressAd = list.get(0);
                if (expressAd == null) {
                    event.onFail();
                    adCallback.onLoadFailed(posId, bidPrice, -20000, -1, SystemClock.elapsedRealtime() - startTime, "tt banner load null");
                    return;
                }
                if (slideEnabled) {
                    // set slide Interval
                    expressAd.setSlideIntervalTime(30 * 1000);
                }
                expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                        LogUtil.debug("TTSmallBanner", "TTBannerAd onAdClicked");
                        // The SDK interaction type is translated by InteractionTypeMapper before
                        // it reaches the host.
                        adCallback.onAdClick(posId, bidPrice, InteractionTypeMapper.map(i));
                    }

                    @Override
                    public void onAdShow(View view, int i) {
                        LogUtil.debug("TTSmallBanner", "TTBannerAd onAdShow");
                        adCallback.onAdShow(posId, bidPrice);
                    }

                    @Override
                    public void onRenderFail(View view, String s, int i) {
                        LogUtil.debug("TTSmallBanner", "TTBannerAd onRenderFail");
                        // A render failure counts as a load failure, so a load is only reported
                        // successful once it has rendered.
                        event.onFail();
                        adCallback.onLoadFailed(posId, bidPrice, i, TtErrorCodeMapper.map(i),
                                SystemClock.elapsedRealtime() - startTime, "tt, render error:" + i + ",msg:" + s);
                    }

                    @Override
                    public void onRenderSuccess(View view, float v, float v1) {
                        LogUtil.debug("TTSmallBanner", "TTBannerAd onRenderSuccess");
                        // Success is reported before the ad is stored. If the host was destroyed
                        // meanwhile, the ad is still stored so release can destroy it, but it is
                        // not added to the container.
                        event.onSuccess();
                        adCallback.onLoadSuccess(posId, bidPrice, SystemClock.elapsedRealtime() - startTime);
                        setExpressAd(expressAd);
                        if (adCallback.isDestroyed()) {
                            return;
                        }
                        // Drops the previous banner's view so the container holds only the new
                        // one.
                        if (container.getChildCount() > 0) {
                            container.removeAllViews();
                        }
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        container.addView(view, params);
                    }
                });

                expressAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int i, final String s, boolean b) {
                        LogUtil.debug("TTSmallBanner", "TTBannerAd onSelected");
                        // A dislike choice reports a close to the host unless the host is already
                        // destroyed; cancel and show do nothing.
                        if (adCallback.isDestroyed()) {
                            return;
                        }
                        adCallback.onAdClose(posId, bidPrice);
                    }

                    @Override
                    public void onCancel() {
                        LogUtil.debug("TTSmallBanner", "TTBannerAd onCancel");

                    }

                    @Override
                    public void onShow() {
                    }
                });
                expressAd.render();
            }
        });
    }


    @Override
    public int getEcpm() {
        // Reads the rendered ad; before any render or after release it passes null to TtAdHelper.
        return TtAdHelper.getEcpm(expressAd);
    }

    @Override
    public void notifyBidWin(int secondPrice) {
        // Sends a win notice for the held ad; the second price is not forwarded.
        TtAdHelper.sendWinNotice(expressAd);
    }

    @Override
    public void notifyBidFail(int winPrice, String adnId, int secondPrice) {
        // Only the winning price is forwarded with the loss notice.
        TtAdHelper.sendLossNotice(expressAd, winPrice);
    }

    @Override
    public void release() {
        // Destroys the ad and drops the activity; the container and tracker stay, so getView still
        // returns the container.
        if (expressAd != null) {
            expressAd.destroy();
        }
        expressAd = null;
        activity = null;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setBidPrice(String bidPrice, long priceValidTime) {
        // The price is stored before trigger because the tracker listener reads it when it fires.
        this.bidPrice = bidPrice;
        tracker.trigger();
    }

    @Override
    public View getView() {
        return container;
    }
}
