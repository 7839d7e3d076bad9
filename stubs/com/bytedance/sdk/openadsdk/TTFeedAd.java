/*
 * Stand-in for the Pangle SDK's feed ad, built from the request: the code id's last digit picks
 * the image mode (2 one small image, 4 three images, 5 video, else 3 one large image); images and
 * compliance pages lie on the local CreativeServer. registerViewForInteraction makes the given
 * views report clicks (a creative view's click is a creative click) and reports one show once the
 * container is on screen. A video ad's view (getAdView) plays through at once when it is on screen:
 * video loaded, started, complete.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import adserver.CreativeServer;

public class TTFeedAd extends TTClientBidding implements TTNativeAd {
    private final String title;
    private final int imageMode;
    private final List<TTImage> images = new ArrayList<>();
    private final ComplianceInfo complianceInfo;
    private final TTImage icon;
    private final View adView;
    private VideoAdListener videoListener;
    private volatile boolean destroyed;

    public interface VideoAdListener {
        void onVideoLoad(TTFeedAd ad);

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay(TTFeedAd ad);

        void onVideoAdPaused(TTFeedAd ad);

        void onVideoAdContinuePlay(TTFeedAd ad);

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete(TTFeedAd ad);
    }

    private TTFeedAd(Context context, AdSlot slot, int index) {
        super(slot.price());
        String base = "tt/" + slot.getCodeId() + "/" + index + "/";
        char last = slot.lastDigit();
        imageMode = last == '2' ? 2 : last == '4' ? 4 : last == '5' ? 5 : 3;
        for (int i = 0; i < (imageMode == 4 ? 3 : 1); i++) {
            images.add(new TTImage(CreativeServer.url(base + "img" + i + ".png")));
        }
        icon = new TTImage(CreativeServer.url(base + "icon.png"));
        title = "Ad " + slot.getCodeId() + "#" + index;
        adView = imageMode == 5 ? TTFullScreenVideoAd.text(context, "Video of " + title, Color.DKGRAY) : null;
        Map<String, String> permissions = new LinkedHashMap<>();
        permissions.put("android.permission.INTERNET", "Network access");
        permissions.put("android.permission.CAMERA", "Camera");
        complianceInfo = new ComplianceInfo("App " + slot.getCodeId(), "2." + index, "Developer " + slot.getCodeId(), CreativeServer.url(base + "privacy"),
                permissions, CreativeServer.url(base + "function"));
    }

    static List<TTFeedAd> build(Context context, AdSlot slot) {
        List<TTFeedAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.getAdCount(); i++) {
            ads.add(new TTFeedAd(context, slot, i));
        }
        return ads;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return "Description of " + title;
    }

    public int getImageMode() {
        return imageMode;
    }

    public List<TTImage> getImageList() {
        return images;
    }

    public ComplianceInfo getComplianceInfo() {
        return complianceInfo;
    }

    public TTImage getIcon() {
        return icon;
    }

    public String getButtonText() {
        return "Download";
    }

    /** 4: a click downloads the app. */
    @Override
    public int getInteractionType() {
        return TTNativeExpressAd.INTERACTION_DOWNLOAD;
    }

    /** In seconds; 0 but for a video ad. */
    public double getVideoDuration() {
        return imageMode == 5 ? 15.5 : 0;
    }

    /** The video's view, null but for a video ad. */
    public View getAdView() {
        return adView;
    }

    public void setVideoAdListener(final VideoAdListener listener) {
        videoListener = listener;
        if (adView == null) {
            return;
        }
        ExposureWatcher.onScreen(adView, new Runnable() {
            @Override
            public void run() {
                if (destroyed || videoListener != listener) {
                    return;
                }
                listener.onVideoLoad(TTFeedAd.this);
                listener.onVideoAdStartPlay(TTFeedAd.this);
                listener.onVideoAdComplete(TTFeedAd.this);
            }
        });
    }

    public void registerViewForInteraction(final ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           final AdInteractionListener listener) {
        bindClicks(clickViews, listener, false);
        bindClicks(creativeViews, listener, true);
        ExposureWatcher.onScreen(container, new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    listener.onAdShow(TTFeedAd.this);
                }
            }
        });
    }

    private void bindClicks(List<View> views, final AdInteractionListener listener, final boolean creative) {
        for (View view : views) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (destroyed) {
                        return;
                    }
                    if (creative) {
                        listener.onAdCreativeClick(v, TTFeedAd.this);
                    } else {
                        listener.onAdClicked(v, TTFeedAd.this);
                    }
                }
            });
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
