/*
 * Adapts one ByteDance feed ad to the app's native-ad interface. Text, button, icon and image data
 * are read from the SDK ad, and the lists are converted once and then cached. bindView must come
 * first: it stores the container and click views and registers them with the SDK. bindMediaView
 * then adds the media container to the click views, registers the views again, attaches a video
 * listener and places the SDK's ad view inside the container. The shared interactionListener
 * reports the show once and reports each click, forwarding both to the caller's
 * NativeAdInteractionListener. Compliance data is copied at construction, and the bindCompliance
 * methods hand it to TtComplianceViewBinder.
 */
package com.ixtavio.mobad.toutiao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.ixtavio.mobad.ad.privacy.ComplianceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TtNativeAdData extends com.ixtavio.mobad.ad.nativead.AdItem implements com.ixtavio.mobad.ad.nativead.NativeAdData {

    private TTFeedAd ttFeedAd;
    /**
     * Ensures the show is reported and forwarded only on the first onAdShow.
     */
    private boolean adShown = false;

    /**
     * Starts false; it is set when a click is forwarded to a listener, and later clicks are then
     * reported as not first.
     */
    private boolean adClicked = false;


    /**
     * Set by bindView; bindMediaView reports an error while this is still null.
     */
    private FrameLayout containerView;
    private View adView;

    private FrameLayout mediaView;

    /**
     * Grows with every bindView call and with the media container; bindMediaView registers the
     * whole accumulated list.
     */
    private List<View> clickViews = new ArrayList();
    private com.ixtavio.mobad.ad.nativead.NativeAdInteractionListener adInteractionListener;
    private com.ixtavio.mobad.ad.nativead.NativeVideoListener videoListener;

    /**
     * The same listener instance is passed to both registerViewForInteraction calls, so the show
     * and click flags are shared across bindings.
     */
    private TTNativeAd.AdInteractionListener interactionListener = new TTNativeAd.AdInteractionListener() {
        @Override
        public void onAdClicked(View view, TTNativeAd ad) {

            // Only logs; clicks are reported and forwarded from onAdCreativeClick.
            com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onAdClicked");
        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onAdCreativeClick");

            // The click is reported on every creative click; the first flag is true until a click
            // has been forwarded to a listener.
            eventReporter.reportClick(adId, requestId, InteractionTypeMapper.map(ad.getInteractionType()), !adClicked);

            if(adInteractionListener!=null && !adClicked) {
                adClicked = true;
                if(view!=null){
                    // Posted to the main looper of the view's context so the caller's onAdClick
                    // runs on the main thread; the listener is checked again because it can be
                    // replaced with null before the post runs.
                    new Handler(view.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(adInteractionListener!=null)
                                adInteractionListener.onAdClick();
                        }
                    });
                }else{
                    // With no view to take a looper from, the listener is called on the callback's
                    // own thread.
                    adInteractionListener.onAdClick();
                }
            }
        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onAdShow");
            if(!adShown) {
                // Inside this branch adShown is still false, so the show is always reported as the
                // first one.
                eventReporter.reportShow(adId, requestId, !adShown, showType);
                adShown = true;

                if(adInteractionListener!=null)
                    adInteractionListener.onAdShow();
            }

        }
    };
	
	private com.ixtavio.mobad.ad.stats.AdStatsReporter eventReporter;
	private String adId;
    private String requestId;
    private ComplianceInfo complianceInfo;
    private TtComplianceInfo ttComplianceInfo;
    private com.ixtavio.mobad.ad.privacy.PrivacyHandler privacyCallback;

    private com.ixtavio.mobad.ad.nativead.AdImage logoImage;
    private int showType;

    public TtNativeAdData(TTFeedAd ttAd, String adId, com.ixtavio.mobad.ad.nativead.AdImage logoImage, String requestId, com.ixtavio.mobad.ad.privacy.PrivacyHandler privacyCallback, com.ixtavio.mobad.ad.stats.AdStatsReporter eventReporter) {
        this.eventReporter = eventReporter;
        this.ttFeedAd = ttAd;
        this.logoImage = logoImage;
        this.adId = adId;
        this.requestId = requestId;
        this.privacyCallback = privacyCallback;
        // When the SDK gives no compliance info, both compliance fields stay null:
        // getComplianceInfo returns null, and the bindCompliance methods log and return.
        com.bytedance.sdk.openadsdk.ComplianceInfo cpInfo = ttAd.getComplianceInfo();
        com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "tt complianceInfo = " + cpInfo);
        if(cpInfo != null) {
            this.complianceInfo = new ComplianceInfo(cpInfo.getPrivacyUrl(),
                    copyPermissions(cpInfo.getPermissionsMap()), cpInfo.getFunctionDescUrl());
            this.ttComplianceInfo = new TtComplianceInfo(cpInfo);
        }
    }

    /**
     * Returns null for a null map and skips null entries; otherwise it copies every key and value
     * into a new HashMap.
     */
    private HashMap<String, String> copyPermissions(Map<String, String> permissions) {
        if(permissions == null) {
            return null;
        }
        HashMap<String, String> dest = new HashMap<String, String>();
        Iterator<Map.Entry<String, String>> it = permissions.entrySet().iterator();
        if (it != null) {
            while (it.hasNext()) {
                Map.Entry<String, String> next = it.next();
                if (next != null) {
                    dest.put(next.getKey(), next.getValue());
                }
            }
        }
        return dest;
    }

    /**
     * Each getter reads the wrapped SDK info and returns null when no info was given.
     */
    public static class TtComplianceInfo implements com.ixtavio.mobad.ad.nativead.ComplianceAppInfo{

        com.bytedance.sdk.openadsdk.ComplianceInfo ttInfo;

        public TtComplianceInfo(com.bytedance.sdk.openadsdk.ComplianceInfo cpInfo) {
            this.ttInfo = cpInfo;
        }

        @Override
        public String getAppVersion() {
            return ttInfo == null ? null : ttInfo.getAppVersion();
        }

        @Override
        public String getDeveloperName() {
            return ttInfo == null ? null : ttInfo.getDeveloperName();
        }

        @Override
        public String getAppName() {
            return ttInfo == null ? null : ttInfo.getAppName();
        }
    }

    private List<com.ixtavio.mobad.ad.nativead.AdImage> icon;

    @Override
    public List<com.ixtavio.mobad.ad.nativead.AdImage> getIconList() {
        // The list is built once and cached; if the SDK has no icon, null is returned and the
        // check runs again on the next call.
        if(icon!=null)
            return icon;
        if(ttFeedAd.getIcon()!=null) {
            icon = new ArrayList();
            // Only the image URL is kept; the second argument is always an empty string.
            icon.add(new com.ixtavio.mobad.ad.nativead.SimpleAdImage(ttFeedAd.getIcon().getImageUrl(), ""));
        }
        return icon;
    }

    @Override
    public void setShowType(int type) {
        this.showType = type;
    }

    @Override
    public String getTitle() {
        return ttFeedAd.getTitle();
    }

    @Override
    public String getDescription() {
        return ttFeedAd.getDescription();
    }

    private List<com.ixtavio.mobad.ad.nativead.AdImage> imageList;
    @Override
    public List<com.ixtavio.mobad.ad.nativead.AdImage> getImageList() {
        if(imageList!=null)
            return imageList;
        // A null result is stored as null, so the conversion runs again on later calls until the
        // SDK returns a list.
        return imageList = convertImages(ttFeedAd.getImageList());
    }

    /**
     * A null input gives null and an empty input gives an empty list; each TTImage becomes one
     * SimpleAdImage with its URL.
     */
    private List<com.ixtavio.mobad.ad.nativead.AdImage> convertImages(List<TTImage> images) {
        if(images==null)
            return null;
        List<com.ixtavio.mobad.ad.nativead.AdImage> imgs = new ArrayList();
        for(TTImage image:images){
            imgs.add(new com.ixtavio.mobad.ad.nativead.SimpleAdImage(image.getImageUrl(),""));
        }
        return imgs;
    }

    private void notifyAdFailed(final int code, final String msg){
        com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData","notifyOnAdFailed code="+code+",msg="+(msg!=null?msg:"null"));
        // Errors reach the caller only if a video listener is set; they are posted to the main
        // looper, and a null message is passed on as an empty string.
        if(videoListener!=null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    videoListener.onError(code, msg == null ? "" : msg);
                }
            });
    }

    @Override
    public int getEcpm() {
        return TtAdHelper.getEcpm(ttFeedAd);
    }

    @Override
    public void bindMediaView(Context context, FrameLayout container, com.ixtavio.mobad.ad.nativead.NativeVideoListener listener) {
        // A null listener does not clear one set earlier.
        if(listener!=null)
            videoListener = listener;
        // Fails when the container passed in is null or bindView has not run yet; the error goes
        // to the video listener, if there is one.
        if(container==null||containerView==null){
            notifyAdFailed(10210,"MediaView constainer is null");
            return;
        }
        if(ttFeedAd==null||!(ttFeedAd instanceof TTFeedAd)){
            return;
        }
        if(clickViews!=null){
            // The contains check keeps repeated bindMediaView calls from adding the same container
            // twice before registering again.
            if(!clickViews.contains(container))
                clickViews.add(container);
            ttFeedAd.registerViewForInteraction(containerView, clickViews, clickViews, interactionListener);
        }

        this.mediaView = container;
        // Only start, complete and error are passed to the caller; load, pause, resume and
        // progress are just logged.
        ttFeedAd.setVideoAdListener(new TTFeedAd.VideoAdListener() {
            @Override
            public void onVideoLoad(TTFeedAd ad) {

                com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onVideoLoad");
            }

            @Override
            public void onVideoError(int errorCode, int errorMsg) {

                com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onVideoError");
                if(videoListener!=null) {
                    // The mapped code is used both as the code and inside the message, for example
                    // "tt errorCode:<mapped>,error msg:<errorMsg>"; errorMsg is an int here.
                    videoListener.onError(TtErrorCodeMapper.map(errorCode),
                            "tt errorCode:" + TtErrorCodeMapper.map(errorCode) + ",error msg:" + errorMsg);
                }
            }

            @Override
            public void onVideoAdStartPlay(TTFeedAd ad) {
                com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onVideoAdStartPlay");
                if(videoListener!=null)
                    videoListener.onVideoStart();
            }

            @Override
            public void onVideoAdPaused(TTFeedAd ad) {

                com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onVideoAdPaused");
            }

            @Override
            public void onVideoAdContinuePlay(TTFeedAd ad) {

                com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onVideoAdContinuePlay");
            }

            @Override
            public void onProgressUpdate(long current, long duration) {

                com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onProgressUpdate");
            }

            @Override
            public void onVideoAdComplete(TTFeedAd ad) {

                com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "TTNativeAdData onVideoAdComplete");
                if(videoListener!=null)
                    videoListener.onVideoComplete();
            }
        });

        // If the SDK has no ad view, nothing is added and the container keeps its current
        // children.
        adView = ttFeedAd.getAdView();
        if (adView != null) {

            if (null != adView.getParent()) {
                if (container != adView.getParent()) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                } else {
                    // The ad view is already in this container, so it is left as is rather than
                    // removed and added again.
                    return;
                }
            }
            // Clears any earlier content so the ad view is the container's only child.
            container.removeAllViews();
            container.addView(adView);
        }

    }

    @Override
    public void bindView(Context context, FrameLayout container, List<View> clickViewList) {
        if(container==null||clickViewList==null) {
            return;
        }
        com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData","bind to view");
        // addAll keeps the views from earlier calls, so the list bindMediaView registers later
        // also includes them.
        clickViews.addAll(clickViewList);

        containerView = container;
        // Only this call's views are registered here, not the accumulated list.
        ttFeedAd.registerViewForInteraction(container,clickViewList, clickViewList, interactionListener);
    }

    /**
     * Every callback is wrapped, so a null callback becomes a no-op; the two-list variant passes
     * null for the function list and its callback.
     */
    private void bindComplianceInternal(Context context, List<View> complianceViewList,
                                com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback complianceCallback,
                                List<View> permissionViewList, com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback permissionCallback,
                                List<View> functionViewList, com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback functionCallback
                                ) {
        if(complianceInfo == null) {
            com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "bind to Compliance view but without complianceInfo");
            return;
        }
        com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "bind to Compliance view");
        TtComplianceViewBinder.bind(context, complianceViewList,new ComplianceCallbackWrapper(complianceCallback),
                permissionViewList, new ComplianceCallbackWrapper(permissionCallback),
                functionViewList, new ComplianceCallbackWrapper(functionCallback),
                privacyCallback, complianceInfo);
    }

    @Override
    public void bindComplianceView(Context context, List<View> complianceViewList, com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback complianceCallback,
                                   List<View> permissionViewList, com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback permissionCallback
                                   ) {
        // The two-list variant needs a context and non-empty compliance and permission lists;
        // otherwise it logs what it received and binds nothing.
        if(context == null || complianceViewList == null || complianceViewList.size() <= 0 ||
                permissionViewList == null || permissionViewList.size() <= 0) {
            com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "bind to Compliance view but null params "
                    + context + "," + complianceViewList + "," + permissionViewList);
            return;
        }

        bindComplianceInternal(context, complianceViewList, complianceCallback,
                permissionViewList, permissionCallback,
                null, null);
    }

    @Override
    public void bindComplianceViewWithThree(Context context, List<View> complianceViewList, com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback complianceCallback, List<View> permissionViewList, com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback permissionCallback, List<View> functionViewList, com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback functionCallback) {
        // The three-list variant also requires a non-empty function view list.
        if(context == null || complianceViewList == null || complianceViewList.size() <= 0 ||
                permissionViewList == null || permissionViewList.size() <= 0 ||
                functionViewList == null || functionViewList.size() <= 0
                ) {
            com.ixtavio.cmn.an.log.LogUtil.debug("TTNativeAdData", "bind to Compliance view but null params "
                    + context + "," + complianceViewList + "," + permissionViewList + "," + functionViewList);
            return;
        }

        bindComplianceInternal(context, complianceViewList, complianceCallback,
                permissionViewList, permissionCallback,
                functionViewList, functionCallback);
    }

    @Override
    public void setInteractionListener(com.ixtavio.mobad.ad.nativead.NativeAdInteractionListener clickListener) {
        adInteractionListener = clickListener;
    }

    @Override
    public com.ixtavio.mobad.ad.nativead.AdImage getLogoImage() {
        return logoImage;
    }

    @Override
    public String getAdTag() {
        return "";
    }

    @Override
    public String getButtonText() {
        return ttFeedAd.getButtonText();
    }

    @Override
    public int getMaterialType() {
        // 将穿山甲的图片模式映射为素材类型
        int materialMode = ttFeedAd.getImageMode();
        // Traced through the switch, image mode 5 gives 13, 3 gives 6, 2 gives 7, 4 gives 8 and 16
        // gives 15; any other mode gives 0.
        int type = 0;
        switch (materialMode){
            case 5:
                type = 13;
                break;
            case 3:
                type = 6;
                break;
            case 2:
                type = 7;
                break;
            case 4:
                type = 8;
                break;
            case 16:
                type = 15;
                break;
            default:
                type = 0;
        }
        return type;
    }

    @Override
    public boolean isVideoAd() {
        // Image mode 5, the video that getMaterialType maps to 13.
        return ttFeedAd.getImageMode() == 5;
    }

    @Override
    public int getVideoDuration() {
        // Scales the SDK value by 1000 and truncates it to an int, so 15.5 becomes 15500.
        return (int)(ttFeedAd.getVideoDuration() * 1000.0);
    }

    @Override
    public String getExtraInfo() {
        return null;
    }

    @Override
    public com.ixtavio.mobad.ad.nativead.ComplianceAppInfo getComplianceInfo() {
        return ttComplianceInfo;
    }

    @Override
    public void destroy() {
        // The ad view is removed only when bindMediaView stored both the container and the view;
        // the privacy handler is released in either case.
        if(mediaView!=null && adView != null)
            mediaView.removeView(adView);

        if(privacyCallback != null) {
            privacyCallback.release();
        }
    }

    @Override
    public void notifyBidding(int realPrice) {
        // realPrice is not passed on.
        TtAdHelper.sendWinNotice(ttFeedAd);
    }

    @Override
    public void reportError(int error, String reason, int price) {
        // Only the error code reaches the SDK; the reason and the price are not passed on.
        TtAdHelper.sendLossNotice(ttFeedAd,error);
    }

    /**
     * Adapts the app's compliance callback to the binder's callback type; with a null callback
     * both actions do nothing, and onActionWithView calls onAction with the view.
     */
    public static class ComplianceCallbackWrapper implements TtComplianceViewBinder.ComplianceViewCallback {

        private com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback callback;

        public ComplianceCallbackWrapper(com.ixtavio.mobad.ad.nativead.NativeAdData.ComplianceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onAction() {
            if(callback == null) {
                return;
            }
            callback.onAction();
        }

        @Override
        public void onActionWithView(View view) {
            if(callback == null) {
                return;
            }
            callback.onAction(view);
        }
    }
}
