/*
 * Loads a batch of feed ads from the TT ad SDK and passes them to the base feed-ad class as AdItem
 * wrappers. doLoad waits for the SDK to report that it has initialized, then runs loadAd. loadAd
 * asks for three ads and wraps each non-null result in a TtNativeAdData that shares this loader's
 * logo, privacy info and stats reporter. Load time and the first ad's eCPM go to the reporter
 * before notifyLoaded or notifyLoadFailed tells the base class the outcome.
 */
package com.ixtavio.mobad.toutiao;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.ad.nativead.AdItem;
import com.ixtavio.mobad.ad.nativead.AdImage;
import com.ixtavio.mobad.ad.nativead.AdRequest;
import com.ixtavio.mobad.ad.nativead.SimpleAdImage;
import com.ixtavio.mobad.ad.privacy.PrivacyInfo;
import com.ixtavio.mobad.ad.stats.AdStatsReporter;
import com.ixtavio.mobad.base.BaseFeedAd;
import com.ixtavio.mobad.base.BaseInterstitialAd;
import com.ixtavio.mobad.util.poll.ConditionPoller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TtFeedAdLoader extends BaseFeedAd {
    private static final String TAG = "TTNativeAd";

    /**
     * SDK loader used by loadAd; destroy clears it.
     */
    private TTAdNative ttAdNative;

    private String adId;
    /**
     * The constructor takes height before width, but loadAd passes these to setImageAcceptedSize
     * as width then height.
     */
    private int imageHeight;
    private int imageWidth;
    private String codeId;
    /**
     * One logo image, shared by every ad item this loader creates.
     */
    private AdImage adLogo;
    private AdStatsReporter reporter;
    private PrivacyInfo privacyInfo;

    public TtFeedAdLoader(Context context,
                          String adId,
                          String codeId,
                          TTAdNative ttAdNative,
                          int imageHeight,
                          int imageWidth,
                          String logoUrl,
                          AdRequest request,
                          PrivacyInfo privacyInfo,
                          AdStatsReporter reporter) {
        super(request);
        this.reporter = reporter;
        this.adId = adId;
        this.codeId = codeId;
        this.ttAdNative = ttAdNative;
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        // A null or empty logoUrl falls back to a fixed default logo image.
        adLogo = new SimpleAdImage(TextUtils.isEmpty(logoUrl) ? "https://static.example/union/adlogo/tt.png" : logoUrl, "");
        this.privacyInfo = privacyInfo;
    }

    @Override
    public boolean doLoad(final String requestId) {
        reporter.markLoadStart();
        // Delays the request until TTAdSdk.isInitSuccess() is true, and stops waiting once this ad
        // is destroyed; true is returned at once because the outcome is delivered later through
        // notifyLoaded or notifyLoadFailed.
        ConditionPoller.poll(600, 10, new ConditionPoller.ConditionCheck() {
            @Override
            public boolean isReady() {
                return TTAdSdk.isInitSuccess();
            }

            @Override
            public boolean isCancelled() {
                return getState() == BaseInterstitialAd.STATE_DESTROYED;
            }
        }, new Runnable() {
            @Override
            public void run() {
                loadAd(requestId);
            }
        }, true);
        return true;
    }

    /**
     * Gives the eCPM of the first item for the load report, or 0 when the list is null or empty,
     * as when the SDK returns no ads.
     */
    private int getFirstEcpm(List<AdItem> items) {
        if(items != null && items.size() > 0) {
            return items.get(0).getEcpm();
        }
        return 0;
    }

    private void loadAd(final String requestId) {
        // A poll that finishes after destroy must not start a request.
        if(getState() == BaseInterstitialAd.STATE_DESTROYED) {
            LogUtil.debug(TAG, "load but has destroy");
            return;
        }
        // Checked again here, so an SDK that is still not initialized is reported as failure
        // -20001 with zero elapsed time.
        if(!TTAdSdk.isInitSuccess()) {
            reporter.reportFail(adId, requestId, -20001, 0L, "tt error not init");
            notifyLoadFailed(-1, "tt error not init");
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(imageWidth, imageHeight)
                .setAdCount(3)
                .build();

        // elapsedRealtime is monotonic, so the reported load durations are not affected by
        // wall-clock changes.
        final long startTime = SystemClock.elapsedRealtime();
        ttAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {

            @Override
            public void onFeedAdLoad(List<TTFeedAd> feedAds) {
                LogUtil.debug(TAG, "TTNativeAd onFeedAdLoad");

                List<AdItem> list = null;
                // A null ad list from the SDK leaves list null, so the report gets eCPM 0 and
                // notifyLoaded receives null rather than an empty list.
                if (feedAds != null) {
                    list = new ArrayList<AdItem>();
                    for (TTFeedAd fd : feedAds) {
                        if (fd != null) {
                            // Each ad takes its own privacy handler, at load time.
                            list.add(new TtNativeAdData(fd, adId, adLogo, requestId, privacyInfo.createHandler(), reporter));
                        }
                    }
                }
                reporter.reportLoaded(adId, requestId, SystemClock.elapsedRealtime() - startTime, getFirstEcpm(list));
                // Nothing needs binding here, so the callable only returns true.
                notifyLoaded(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return true;
                    }
                }, list);

            }

            @Override
            public void onError(int i, String s) {
                LogUtil.debug(TAG, "TTNativeAd onError msg=" + s);
                // The reporter gets the raw SDK error code; the base class gets it translated by
                // TtErrorCodeMapper.
                reporter.reportFail(adId, requestId, i, SystemClock.elapsedRealtime() - startTime, s);
                notifyLoadFailed(TtErrorCodeMapper.map(i), s);
            }
        });
    }

    @Override
    public void destroy() {
        // The base class is cleaned up first, then the SDK loader reference is dropped.
        super.destroy();
        this.ttAdNative = null;
    }
}
