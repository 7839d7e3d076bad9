/*
 * Drives one banner placement from request to display. load asks the SDK for feed ads, keeps the
 * first one, records its compliance info and calls renderFeedAd, which checks the image mode and
 * URLs and hands the images to the template loader. BannerLoadCallback and BannerRenderTask then
 * build a template on the main thread as pendingTemplate, and TemplateListener moves it into
 * currentTemplate and the container once it renders. Most steps first check
 * callback.isDestroyed(), and destroy releases the privacy handler, the feed ad and both
 * templates. eCPM and bid notices go through TtAdHelper with the held feedAd.
 */
package com.ixtavio.mobad.toutiao;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.ixtavio.cmn.an.device.screen.ScreenUtil;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.ad.privacy.ComplianceInfo;
import com.ixtavio.mobad.ad.privacy.PrivacyHandler;
import com.ixtavio.mobad.ad.privacy.PrivacyInfo;
import com.ixtavio.mobad.core.TemplateReporter;
import com.ixtavio.mobad.core.loader.TemplateLoader;
import com.ixtavio.mobad.template.TemplateAd;
import com.ixtavio.mobad.template.data.TemplateAppInfo;
import com.ixtavio.mobad.template.data.TemplateData;
import com.ixtavio.mobad.template.model.TemplateSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TikTokBannerAd implements BaseAd{

    private static final String TAG = "TTBigBanner" ;

    private TTAdNative adNative;

    /**
     * The view returned by getView; TemplateListener keeps at most one template view in it.
     */
    FrameLayout container;

    String posId;
    /**
     * Replaced on each successful load; the previous ad is destroyed first.
     */
    private TTFeedAd feedAd;
    /**
     * Built by BannerRenderTask and not yet rendered; it becomes currentTemplate on render success
     * or is destroyed on render failure.
     */
    TemplateAd pendingTemplate;
    Context context;
    /**
     * The template whose view is in the container; it is destroyed when a newer one renders, or in
     * destroy.
     */
    private TemplateAd currentTemplate;

    BannerAdHost.Callback callback;
    TemplateReporter eventListener;
    TemplateLoader imageLoader;
    /**
     * Null when no PrivacyInfo was given, in which case the privacy, permission and introduction
     * clicks report nothing.
     */
    private PrivacyHandler complianceReporter;
    private AdSlot adSlot;
    /**
     * Rebuilt from the latest feed ad in onFeedAdLoad.
     */
    private ComplianceInfo complianceInfo;


    public TikTokBannerAd(Context context, String posId, String codeId, TTAdNative ttAdNative, TemplateLoader imageLoader
            , TemplateReporter eventListener, PrivacyInfo privacyInfo, BannerAdHost.Callback callback){
        this.context = context;
        this.callback = callback;

        this.posId = posId;
        adNative = ttAdNative;
        this.imageLoader = imageLoader;
        this.eventListener = eventListener;
        container = new FrameLayout(this.context);
        if (privacyInfo != null) {
            complianceReporter = privacyInfo.createHandler();
        }

        // Requests an ad count of 3, though onFeedAdLoad uses only the first ad in the list.
        adSlot = new AdSlot.Builder()
                .setCodeId(codeId) //广告位id
                .setSupportDeepLink(true)
                .setImageAcceptedSize(600, 100)
                .setAdCount(3)
                .build();
    }



    /**
     * Fills the template text from the held feed ad and adds each path as an image in list order;
     * returns null when no feed ad is held. App info is set only when the ad's compliance info has
     * both an app version and a developer name.
     */
    TemplateData buildTemplateData(List<String> urlList) {
        TTFeedAd ttMaterial = feedAd;
        if (ttMaterial == null) {
            LogUtil.debug(TAG,"tt BannerAd is null");
            return null;
        }
        TemplateData templateData = new TemplateData();
        templateData.setDescription(ttMaterial.getDescription())
                .setTitle(ttMaterial.getTitle())
                .setShowLogo(true)
                .setAdLabel("广告")
                .setButtonText("点击打开");
        for (int index = 0; index < urlList.size(); index++) {
            templateData.addImage(urlList.get(index), "");
        }
        com.bytedance.sdk.openadsdk.ComplianceInfo complianceInfo = ttMaterial.getComplianceInfo();
        if (complianceInfo != null && !TextUtils.isEmpty(complianceInfo.getAppVersion()) && !TextUtils.isEmpty(complianceInfo.getDeveloperName())) {
            TemplateAppInfo templateAppInfo = new TemplateAppInfo(complianceInfo.getAppVersion(),complianceInfo.getDeveloperName());
            templateData.setAppInfo(templateAppInfo);
        }
        return templateData;
    }

    TemplateSize buildBannerSize(Context context) {
        int deviceW = ScreenUtil.getScreenWidth(context);
        // Height is 60% of the screen width, truncated to an int; for example, a 1080 px wide
        // screen gives a 1080 x 648 template.
        int deviceH =(int) (deviceW * 0.6);
        return new TemplateSize(deviceW, deviceH);
    }

    /**
     * Copies the SDK's permission map into a new HashMap and skips null entries. A null map gives
     * null, not an empty map.
     */
    private HashMap<String, String> copyToHashMap(Map<String, String> permissionsMap) {
        if (permissionsMap == null) {
            return null;
        }
        HashMap<String, String> copyMap = new HashMap<>();
        Set<Map.Entry<String, String>> entries = permissionsMap.entrySet();
        if (entries != null) {
            Iterator<Map.Entry<String, String>> iterator = entries.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    if (entry != null) {
                        copyMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return copyMap;
    }

    /**
     * Passes the operation code to the privacy handler's show method: TemplateListener sends 0 for
     * privacy, 1 for permission and 2 for introduction. This needs both a handler and compliance
     * info for the current ad, and it does nothing after destroy.
     */
    private void reportCompliance(int operation){
        if (callback.isDestroyed()) {
            return;
        }
        ComplianceInfo complianceInfo = this.complianceInfo;
        PrivacyHandler complianceReporter = this.complianceReporter;
        if (complianceReporter != null && complianceInfo != null) {
            complianceReporter.show(context, operation, complianceInfo, null);
        }
    }

    @Override
    public int getEcpm() {
        return TtAdHelper.getEcpm(feedAd);
    }

    @Override
    public void notifyBidWin(int price) {
        TtAdHelper.sendWinNotice(feedAd);
    }

    @Override
    public void notifyBidLoss(int ecpm, String adn, int winnerEcpm) {
        // Only this ad's own ecpm is forwarded; the adn and winnerEcpm arguments are not passed
        // on.
        TtAdHelper.sendLossNotice(feedAd, ecpm);
    }

    /**
     * Validates the held ad before loading images. Each failed check reports to the host with
     * 10004 and stops. Only image modes 2, 3 and 4 go on.
     */
    public void renderFeedAd(final String reqId,final long loadStartTime){
        if (feedAd == null) {
            callback.onLoadFailed(this.posId,reqId, 10004,
                    10004, SystemClock.elapsedRealtime() - loadStartTime,"tt banner load null");
            return;
        }
        final int mode = feedAd.getImageMode();
        final List<String> imgUrls = new ArrayList<>();
        if (mode != 3 && mode != 4 && mode != 2) {
            callback.onLoadFailed(this.posId,reqId, 10004,
                    10004, SystemClock.elapsedRealtime() - loadStartTime,"tt BannerAd load null");
            return;
        }
        if (feedAd.getImageList() != null && !feedAd.getImageList().isEmpty()) {
            for (TTImage image : feedAd.getImageList()) {
                imgUrls.add(image.getImageUrl());
            }
        }
        // Only the first URL must be non-empty; later empty URLs are dropped rather than failing.
        // For example, URLs [a, "", c] pass and become two items.
        if (imgUrls.size() == 0 || TextUtils.isEmpty(imgUrls.get(0))) {
            callback.onLoadFailed(this.posId,reqId, 10004, 10004,
                    SystemClock.elapsedRealtime() - loadStartTime,"tt code:"+10004
                            +" ,msg:render failed");
            return;
        }

        final List<TemplateLoader.Item> items = new ArrayList<>();
        for (int i = 0; i < imgUrls.size(); i++) {
            if (!TextUtils.isEmpty(imgUrls.get(i))) {
                items.add(new TemplateLoader.Item(imgUrls.get(i), ""));
            }
        }

        // The callback carries the same item list, so BannerRenderTask looks up local paths for
        // exactly the items that were loaded.
        this.imageLoader.load(items, new BannerLoadCallback(this,items,reqId,loadStartTime,mode,feedAd));
    }



    @Override
    public void destroy() {
        // Releases the privacy handler, the feed ad and both templates, then empties the
        // container. feedAd is set to null so later eCPM and bid calls pass null to TtAdHelper.
        if (complianceReporter != null) {
            complianceReporter.release();
        }
        if (feedAd != null) {
            feedAd.destroy();
        }
        if (currentTemplate != null) {
            currentTemplate.destroy();
        }
        if (pendingTemplate != null) {
            pendingTemplate.destroy();
        }
        container.removeAllViews();
        feedAd = null;
    }

    @Override
    public void setBiddingType(int biddingType) {
    }



    @Override
    public void load(final String reqId, final long loadStartTime) {
        // A destroyed instance neither sends a request nor reports anything.
        if(callback.isDestroyed()){
            LogUtil.info(TAG,"load but has destroy");
            return;
        }
        // Without a successful SDK init, the request fails at once with zero elapsed time instead
        // of waiting.
        if (!TTAdSdk.isInitSuccess()) {
            callback.onLoadFailed(posId,reqId,-20001, -1,0,
                    "tt error not init");
            return;
        }

        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                // The host gets both the raw SDK code and its mapped form.
                callback.onLoadFailed(posId,reqId,code, TtErrorCodeMapper.map(code),
                        SystemClock.elapsedRealtime() - loadStartTime,message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                LogUtil.info(TAG,"TTBannerAd onFeedAdLoad");
                if(callback.isDestroyed()){
                    LogUtil.debug(TAG,"onAdLoaded tt banner destroy");
                    return;
                }

                // A null or empty list is a failure with -20000, and the mapped value of -20000 is
                // sent as the second code.
                if (ads == null || ads.size() <= 0) {
                    callback.onLoadFailed(posId,reqId, -20000,
                            TtErrorCodeMapper.map(-20000), SystemClock.elapsedRealtime() - loadStartTime,
                            "tt error msg: null list");
                    return;
                }
                // Only the first ad is kept; the rest of the list is ignored. The ad it replaces is
                // destroyed.
                if (feedAd != null) {
                    feedAd.destroy();
                }
                feedAd = ads.get(0);

                if (feedAd == null){
                    callback.onLoadFailed(posId,reqId, 10004,
                            10004, SystemClock.elapsedRealtime() - loadStartTime,"tt banner load null");
                    return;
                }
                // When this ad has no compliance info, none is reported for it.
                com.bytedance.sdk.openadsdk.ComplianceInfo feedComplianceInfo = feedAd.getComplianceInfo();
                complianceInfo = null;
                if (feedComplianceInfo != null) {
                    complianceInfo = new ComplianceInfo(feedComplianceInfo.getPrivacyUrl(),
                            copyToHashMap(feedComplianceInfo.getPermissionsMap()),
                            feedComplianceInfo.getFunctionDescUrl());
                }
                // Rendering uses the same request id and start time, so the time reported on
                // render success covers the request, the image loading and the rendering.
                renderFeedAd(reqId,loadStartTime);
            }
        });
    }

    @Override
    public View getView() {
        return container;
    }


    /**
     * Forwards the feed ad's creative clicks and show events to the host under the request id;
     * onAdClicked only logs.
     */
    class FeedInteractionListener implements TTNativeAd.AdInteractionListener{
        private final String adId;

        public FeedInteractionListener(String adId){
            this.adId = adId;
        }

        @Override
        public void onAdClicked(View view, TTNativeAd ad) {
            LogUtil.info(TAG,"TTBannerAd onAdClicked");

        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            LogUtil.debug(TAG,"TTBannerAd onAdCreativeClick ");
            if(callback.isDestroyed()){
                return;
            }
            callback.onAdClick(posId,adId,"");

        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            LogUtil.debug(TAG,"TTBannerAd onAdShow");
            if(callback.isDestroyed()){
                return;
            }
            callback.onAdShow(posId,adId);
        }
    }

    /**
     * Receives the render and click events of one request's template. Only render success, render
     * failure, close and the three compliance clicks act.
     */
    class TemplateListener implements TemplateAd.TemplateAdListener{
        private final String adId;
        private final long loadStartTime;

        public TemplateListener(String adId,long loadStartTime){
            this.adId = adId;
            this.loadStartTime = loadStartTime;
        }

        @Override
        public void onRenderSuccess() {
            if(callback.isDestroyed()){
                LogUtil.debug(TAG,"tt banner is destroy");
                return;
            }

            // The old current template is destroyed, the pending one takes its place, and the
            // container is emptied before the new view is added, so the container never holds two
            // template views.
            if (currentTemplate != null) {
                currentTemplate.destroy();
            }
            currentTemplate = pendingTemplate;
            int childCount = container.getChildCount();
            if (childCount > 0) {
                container.removeAllViews();
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(currentTemplate.getView(),params);
            // Load success is reported only here, after the view is in the container; the elapsed
            // time runs from the original load start.
            callback.onLoadSuccess(posId,adId, SystemClock.elapsedRealtime()-loadStartTime);
        }

        @Override
        public void onAdClick(View view, int[] clickArea) {

        }

        @Override
        public void onAdClickWithFeedback(View view, int[] clickArea, boolean clickFeedback) {

        }

        @Override
        public void onError(int errorCode, String errorMsg) {

        }

        @Override
        public void onVideoStart(long position, long duration) {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onRenderFail(int resultCode) {
            if(callback.isDestroyed()){
                LogUtil.debug(TAG,"tt banner onRenderFail is destroy");
                return;
            }
            // The failed pending template is destroyed and the host gets -1 for both codes; the
            // template's result code goes only into the message.
            pendingTemplate.destroy();
            callback.onLoadFailed(posId,adId,-1, -1, SystemClock.elapsedRealtime()-loadStartTime,
                    "tt code:"+resultCode+" ,msg: render fail");
        }

        @Override
        public void onStatusChange(int resultCode) {

        }

        @Override
        public void onVideoProgress(long position, long duration) {

        }

        @Override
        public void onVideoPause(long position, long duration) {

        }

        @Override
        public void onVideoComplete(long position, long duration) {

        }

        @Override
        public void onCloseClick(View view, int[] clickArea) {
            LogUtil.debug(TAG,"tt banner onCloseClick ");
            if(callback.isDestroyed()){
                return;
            }
            callback.onAdClose(posId,adId);
        }

        @Override
        public void onVideoClick(View view, int[] clickArea) {

        }

        @Override
        public void onAreaClick(int[] clickArea) {

        }

        @Override
        public void onPrivacyClick(View view, int[] clickArea) {
            reportCompliance(0);
        }

        @Override
        public void onPermissionClick(View view, int[] clickArea) {
            reportCompliance(1);

        }

        @Override
        public void onIntroductionClick(View view, int[] clickArea) {
            reportCompliance(2);
        }

        @Override
        public void onSkipClick(View view, int[] clickArea) {

        }

        @Override
        public void onReplayClick(View view, int[] clickArea) {

        }

        @Override
        public void onMuteClick(View view, int[] clickArea) {

        }

        @Override
        public void onFeedbackClick(View view, int[] clickArea) {

        }

        @Override
        public void onDownloadClick(View view, int[] clickArea) {

        }
    }
}
