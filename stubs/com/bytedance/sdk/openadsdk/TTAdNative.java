/*
 * Stand-in for the Pangle SDK's ad loader. A code id of digits is known; any other is answered
 * with onError(20001, ...) (a splash with onSplashLoadFail). Each ad is built from the AdSlot (see
 * TTFeedAd, TTNativeExpressAd, TTFullScreenVideoAd, TTRewardVideoAd, CSJSplashAd). Results arrive
 * on the main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    /** The error of a code id that has no ad. */
    static final int NO_AD = 20001;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public TTAdNative(Context context) {
        this.context = context;
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess();

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    /** The stand-in answers at once, within any timeout (ms). */
    public void loadSplashAd(final AdSlot slot, final CSJSplashAdListener listener, int timeout) {
        answer(slot, new Answer() {
            @Override
            public void error(int code, String message) {
                listener.onSplashLoadFail(new CSJAdError(code, message));
            }

            @Override
            public void ads() {
                listener.onSplashLoadSuccess();
                listener.onSplashRenderSuccess(new CSJSplashAd(context, slot));
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        answer(slot, new Answer() {
            @Override
            public void error(int code, String message) {
                listener.onError(code, message);
            }

            @Override
            public void ads() {
                TTRewardVideoAd ad = new TTRewardVideoAd(slot);
                listener.onRewardVideoAdLoad(ad);
                // Both cached callbacks fire right after the load here; the Pangle SDK reports
                // cached only once the video has been downloaded.
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            }
        });
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        answer(slot, new Answer() {
            @Override
            public void error(int code, String message) {
                listener.onError(code, message);
            }

            @Override
            public void ads() {
                listener.onFeedAdLoad(TTFeedAd.build(context, slot));
            }
        });
    }

    public void loadBannerExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        answer(slot, new Answer() {
            @Override
            public void error(int code, String message) {
                listener.onError(code, message);
            }

            @Override
            public void ads() {
                List<TTNativeExpressAd> ads = new ArrayList<>();
                for (int i = 0; i < slot.getAdCount(); i++) {
                    ads.add(new TTNativeExpressAd(context, slot));
                }
                listener.onNativeExpressAdLoad(ads);
            }
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        answer(slot, new Answer() {
            @Override
            public void error(int code, String message) {
                listener.onError(code, message);
            }

            @Override
            public void ads() {
                TTFullScreenVideoAd ad = new TTFullScreenVideoAd(slot);
                listener.onFullScreenVideoAdLoad(ad);
                listener.onFullScreenVideoCached();
                listener.onFullScreenVideoCached(ad);
            }
        });
    }

    private interface Answer {
        void error(int code, String message);

        void ads();
    }

    private void answer(final AdSlot slot, final Answer answer) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Any all-digit code id gets ads here without a network request, unlike the Pangle
                // SDK, which asks its servers and can answer with no fill.
                if (slot.isKnown()) {
                    answer.ads();
                } else {
                    answer.error(NO_AD, "no ad for code id " + slot.getCodeId());
                }
            }
        });
    }
}
