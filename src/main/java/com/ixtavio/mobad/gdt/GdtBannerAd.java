/*
 * Shows a native ad from the ad SDK as a banner. load asks NativeUnifiedAD for an ad, and
 * UnifiedAdListener keeps the first one returned and calls loadTemplate. loadTemplate collects
 * image URLs by pattern type and hands them to the TemplateLoader with a LoadCallback. Once the
 * images are cached, RenderTask builds a template into pendingTemplate, and BannerRenderListener
 * swaps it into currentTemplate and into adContainer, the view returned by getView. Failures
 * report to the BannerCallback.Listener with requestId and the time since loadStartTime, which
 * load sets. Clicks and exposures arrive through BannerEventListener, and privacy links in the
 * template open the PrivacyHandler.
 */
package com.ixtavio.mobad.gdt;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtavio.cmn.an.device.screen.ScreenUtil;
import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.mobad.ad.privacy.PrivacyHandler;
import com.ixtavio.mobad.ad.privacy.PrivacyInfo;
import com.ixtavio.mobad.core.TemplateReporter;
import com.ixtavio.mobad.core.loader.TemplateLoader;
import com.ixtavio.mobad.template.TemplateView;
import com.ixtavio.mobad.template.data.TemplateAppInfo;
import com.ixtavio.mobad.template.data.TemplateData;
import com.ixtavio.mobad.template.model.TemplateSize;
import com.ixtavio.mobad.ad.privacy.ComplianceInfo;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class GdtBannerAd implements AdApi {
    /**
     * Set by load and passed back in every listener report as the request token; it stays empty
     * until load runs.
     */
    String requestId = "";
    /**
     * Start time given to load, in elapsedRealtime terms; every duration sent to the listener is
     * elapsedRealtime minus this value.
     */
    long loadStartTime = 0L;
    BannerCallback.Listener listener;
    /**
     * Template now shown in adContainer; it is destroyed and replaced only when a later render
     * succeeds.
     */
    private TemplateView currentTemplate;
    /**
     * Template being rendered by RenderTask. It becomes currentTemplate on render success and is
     * destroyed on render failure. It is package-visible so that RenderTask can set it.
     */
    TemplateView pendingTemplate;
    /**
     * Stays null when no PrivacyInfo was given, and then privacy clicks do nothing.
     */
    private PrivacyHandler privacyHandler;
    Context context;
    /**
     * First ad of the latest load result. It is null before a result arrives and after destroy,
     * and getEcpm, the bid notifications and buildTemplateData check for that.
     */
    private NativeUnifiedADData nativeAd;
    private NativeUnifiedAD nativeUnifiedAd;
    /**
     * Privacy, permission and description links that loadTemplate takes from the ad's app info; it
     * stays null when the ad has none.
     */
    private ComplianceInfo complianceInfo;
    /**
     * Outer view handed to the host by getView; RenderTask binds the ad to it, and the rendered
     * template is added inside it.
     */
    NativeAdContainer adContainer;

    /**
     * Builds the SDK loader with a listener that keeps slotId, imageLoader and templateReporter
     * for the later loadTemplate call; no request is sent until load runs.
     */
    public GdtBannerAd(Context context, String gdtPosId, PrivacyInfo privacyInfo, String slotId, TemplateLoader imageLoader, TemplateReporter templateReporter, BannerCallback.Listener listener) {
        this.listener = listener;
        this.context = context;
        this.nativeUnifiedAd = new NativeUnifiedAD(context, gdtPosId, new UnifiedAdListener(slotId, imageLoader, templateReporter));
        this.adContainer = new NativeAdContainer(this.context);
        if (privacyInfo != null) {
            this.privacyHandler = privacyInfo.createHandler();
        }
    }

    /**
     * Fills template text and images from nativeAd, using the local image paths found by
     * RenderTask. Pattern type 1 takes only the first path, as the icon. Every other type adds all
     * paths as images in order, so three paths give three images. Returns null when no ad is held.
     */
    TemplateData buildTemplateData(List<String> imagePaths) {
        NativeUnifiedADData nativeAdData = this.nativeAd;
        if (nativeAdData == null) {
            LogUtil.debug("GDTBigBanner", "gdt BannerAd is null");
            return null;
        }
        TemplateData data = new TemplateData();
        String title = nativeAdData.getTitle();
        String desc = nativeAdData.getDesc();
        // The logo is always shown, and the ad label and the button text are fixed strings rather
        // than values taken from the ad.
        data.setDescription(desc).setTitle(title).setShowLogo(true).setAdLabel("广告").setButtonText("点击打开");
        int patternType = nativeAdData.getAdPatternType();
        int i = 0;
        if (patternType == 1) {
            data.setIcon(imagePaths.get(0), "");
        } else {
            while (i < imagePaths.size()) {
                data.addImage(imagePaths.get(i), "");
                i++;
            }
        }
        // App info is attached only when the ad has it and both the version name and the author
        // name are non-empty.
        if (nativeAdData.getAppMiitInfo() != null && !TextUtils.isEmpty(nativeAdData.getAppMiitInfo().getVersionName()) && !TextUtils.isEmpty(nativeAdData.getAppMiitInfo().getAuthorName())) {
            data.setAppInfo(new TemplateAppInfo(nativeAdData.getAppMiitInfo().getVersionName(), nativeAdData.getAppMiitInfo().getAuthorName()));
        }
        return data;
    }

    /**
     * Width is the full screen width and height is 60 percent of it, truncated; a 1080 px wide
     * screen gives 1080 by 648.
     */
    TemplateSize buildTemplateSize(Context context) {
        int screenWidth = ScreenUtil.getScreenWidth(context);
        return new TemplateSize(screenWidth, (int) (screenWidth * 0.6d));
    }

    @Override
    public View getView() {
        return this.adContainer;
    }

    // clickArea: 0 privacy agreement, 1 permissions, 2 description
    private void showPrivacyInfo(int clickArea) {
        // Ignored once the host listener reports destroyed, so no dialog opens for a banner that
        // has been torn down.
        if (this.listener.isDestroyed()) {
            return;
        }
        // Needs both a handler and compliance data from the ad; otherwise the click is dropped.
        if (this.privacyHandler != null && this.complianceInfo != null) {
            this.privacyHandler.show(this.context, clickArea, this.complianceInfo, null);
        }
    }

    /**
     * The type argument is not used, and nothing happens when no ad is held, as before a load
     * result or after destroy.
     */
    @Override
    public void notifyBidWin(int type) {
        NativeUnifiedADData adData = this.nativeAd;
        if (adData == null) {
            return;
        }
        BiddingUtil.notifyWin(adData);
    }

    @Override
    public void load(String requestId, long startTime) {
        // Both values are stored before the request goes out, because every callback reads them to
        // build its report.
        this.requestId = requestId;
        this.loadStartTime = startTime;
        // destroy clears nativeUnifiedAd, so a load after destroy does nothing.
        if (this.nativeUnifiedAd != null) {
            this.nativeUnifiedAd.loadData(1);
        }
    }

    /**
     * Turns the held ad into image URLs and starts caching them. Pattern 1 uses the icon URL,
     * pattern 3 the whole image list and pattern 4 the single image URL. A null ad, any other
     * pattern, or an empty first URL fails with 10004 and the time since load.
     */
    public void loadTemplate(String slotId, TemplateLoader imageLoader, TemplateReporter templateReporter) {
        NativeUnifiedADData adData = this.nativeAd;
        if (adData == null) {
            this.listener.onFailed(slotId, this.requestId, 10004, SystemClock.elapsedRealtime() - this.loadStartTime, "gdt BannerAd load null");
            return;
        }
        NativeUnifiedADAppMiitInfo appInfo = adData.getAppMiitInfo();
        if (appInfo != null) {
            // Saved before the images load so that privacy clicks on the rendered template can use
            // it.
            this.complianceInfo = new ComplianceInfo(appInfo.getPrivacyAgreement(), appInfo.getPermissionsUrl(), appInfo.getDescriptionUrl());
        }
        List<String> imageUrlList = new ArrayList<>();
        if (adData.getAdPatternType() == 1) {
            imageUrlList.add(adData.getIconUrl());
        } else if (adData.getAdPatternType() == 3) {
            if (adData.getImgList() != null && !adData.getImgList().isEmpty()) {
                imageUrlList.addAll(adData.getImgList());
            }
        } else if (adData.getAdPatternType() == 4) {
            imageUrlList.add(adData.getImgUrl());
        } else {
            this.listener.onFailed(slotId, this.requestId, 10004, SystemClock.elapsedRealtime() - this.loadStartTime, "gdt banner load null");
            return;
        }
        // Only the first URL is checked here; later empty entries are filtered out when the items
        // are built below.
        if (imageUrlList.size() == 0 || TextUtils.isEmpty(imageUrlList.get(0))) {
            this.listener.onFailed(slotId, this.requestId, 10004, SystemClock.elapsedRealtime() - this.loadStartTime, "gdt code:10004 ,msg:render failed");
            return;
        }
        // Set before image loading, so click, exposure and error events for this ad reach
        // BannerEventListener from here on.
        adData.setNativeAdEventListener(new BannerEventListener(slotId));
        List<TemplateLoader.Item> items = new ArrayList<>();
        for (int i = 0; i < imageUrlList.size(); i++) {
            if (!TextUtils.isEmpty(imageUrlList.get(i))) {
                items.add(new TemplateLoader.Item(imageUrlList.get(i), ""));
            }
        }
        // LoadCallback carries this object, the items and the ad so that RenderTask can build the
        // template once caching succeeds.
        imageLoader.load(items, new LoadCallback(this, items, imageLoader, slotId, adData, templateReporter));
    }

    @Override
    public int getEcpm() {
        NativeUnifiedADData nativeUnifiedADData = this.nativeAd;
        if (nativeUnifiedADData == null) {
            return 0;
        }
        return nativeUnifiedADData.getECPM();
    }

    @Override
    public void destroy() {
        // The ad data is destroyed and cleared. Afterwards getEcpm returns 0 and bid notifications
        // are skipped. The templates are destroyed and the container emptied.
        if (this.currentTemplate != null) {
            this.currentTemplate.destroy();
        }
        if (this.pendingTemplate != null) {
            this.pendingTemplate.destroy();
        }
        this.adContainer.removeAllViews();
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
            this.nativeAd = null;
        }
        if (this.nativeUnifiedAd != null) {
            this.nativeUnifiedAd = null;
        }
        if (this.privacyHandler != null) {
            this.privacyHandler.release();
        }
    }

    @Override
    public void notifyBidLoss(int secondToWinBid, String winApdId, int price) {
        NativeUnifiedADData adData = this.nativeAd;
        if (adData == null) {
            return;
        }
        BiddingUtil.notifyLoss(secondToWinBid, adData);
    }

    /**
     * Receives the load result. The slot id, the image loader and the template reporter are handed
     * on to loadTemplate.
     */
    private class UnifiedAdListener implements NativeADUnifiedListener {
        private TemplateLoader imageLoader;
        private String slotId;
        private TemplateReporter templateReporter;

        public UnifiedAdListener(String slotId, TemplateLoader imageLoader, TemplateReporter templateReporter) {
            this.slotId = slotId;
            this.imageLoader = imageLoader;
            this.templateReporter = templateReporter;
        }

        @Override
        public void onNoAD(AdError adError) {
            // The SDK error code is converted for the listener, and the raw code and message go
            // into the text.
            GdtBannerAd.this.listener.onFailed(this.slotId, GdtBannerAd.this.requestId, ErrorCodeUtil.convert(adError.getErrorCode()), SystemClock.elapsedRealtime() - GdtBannerAd.this.loadStartTime, "gdt,code:" + adError.getErrorCode() + " ,msg:" + adError.getErrorMsg());
        }

        @Override
        public void onADLoaded(List<NativeUnifiedADData> adList) {
            LogUtil.info("GDTBigBanner", "GDTBannerAd onFeedAdLoad");
            if (GdtBannerAd.this.listener.isDestroyed()) {
                LogUtil.debug("GDTBigBanner", "onAdLoaded gdt banner destroy");
                return;
            }
            // A null or empty list fails with the converted code for -30000.
            if (adList == null || adList.size() <= 0) {
                GdtBannerAd.this.listener.onFailed(this.slotId, GdtBannerAd.this.requestId, ErrorCodeUtil.convert(-30000), SystemClock.elapsedRealtime() - GdtBannerAd.this.loadStartTime, "gdt error msg: null list");
                return;
            }
            // Stored on the outer object first, because loadTemplate reads nativeAd instead of
            // taking the ad as an argument.
            GdtBannerAd.this.nativeAd = adList.get(0);
            if (GdtBannerAd.this.nativeAd == null) {
                GdtBannerAd.this.listener.onFailed(this.slotId, GdtBannerAd.this.requestId, 10004, SystemClock.elapsedRealtime() - GdtBannerAd.this.loadStartTime, "gdt banner load null");
            } else {
                GdtBannerAd.this.loadTemplate(this.slotId, this.imageLoader, this.templateReporter);
            }
        }
    }

    /**
     * Relays SDK events for the bound ad to the host listener, using the slot given in
     * loadTemplate and the current requestId.
     */
    private class BannerEventListener implements NativeADEventListener {
        private String slotId;

        public BannerEventListener(String slotId) {
            this.slotId = slotId;
        }

        @Override
        public void onADStatusChanged() {
        }

        @Override
        public void onADError(AdError adError) {
            // Here the SDK error code is passed through unconverted, unlike onNoAD.
            GdtBannerAd.this.listener.onFailed(this.slotId, GdtBannerAd.this.requestId, adError.getErrorCode(), SystemClock.elapsedRealtime() - GdtBannerAd.this.loadStartTime, "gdt,code:" + adError.getErrorCode() + " ,msg:" + adError.getErrorMsg());
        }

        @Override
        public void onADClicked() {
            LogUtil.info("GDTBigBanner", "GDTBannerAd onADClicked");
            // Clicks and exposures are dropped once the host listener reports destroyed.
            if (GdtBannerAd.this.listener.isDestroyed()) {
                return;
            }
            GdtBannerAd.this.listener.onClicked(this.slotId, GdtBannerAd.this.requestId);
        }

        @Override
        public void onADExposed() {
            LogUtil.info("GDTBigBanner", "GDTBannerAd onADExposed");
            if (GdtBannerAd.this.listener.isDestroyed()) {
                return;
            }
            GdtBannerAd.this.listener.onExposed(this.slotId, GdtBannerAd.this.requestId);
        }
    }

    /**
     * Receives the result of rendering pendingTemplate. token is the requestId and startTime the
     * load start time, so reported durations cover the whole load rather than just the render.
     */
    class BannerRenderListener implements TemplateView.TemplateListener {
        private final long startTime;
        private final String token;
        private String slotId;

        public BannerRenderListener(String slotId, String token, long startTime) {
            this.slotId = slotId;
            this.token = token;
            this.startTime = startTime;
        }

        @Override
        public void onRenderSuccess() {
            // Destroys the previous currentTemplate, promotes pendingTemplate and empties the
            // container before adding the new view at full width. This keeps a single template in
            // the container across reloads, and onLoaded follows only once the view is in place.
            if (GdtBannerAd.this.listener.isDestroyed()) {
                LogUtil.debug("GDTBigBanner", "gdt banner is destroy");
                return;
            }
            if (GdtBannerAd.this.currentTemplate != null) {
                GdtBannerAd.this.currentTemplate.destroy();
            }
            GdtBannerAd.this.currentTemplate = GdtBannerAd.this.pendingTemplate;
            if (GdtBannerAd.this.adContainer.getChildCount() > 0) {
                GdtBannerAd.this.adContainer.removeAllViews();
            }
            GdtBannerAd.this.adContainer.addView(GdtBannerAd.this.currentTemplate.getView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            GdtBannerAd.this.listener.onLoaded(this.slotId, this.token, SystemClock.elapsedRealtime() - this.startTime);
        }

        @Override
        public void onRenderFail(int code) {
            if (GdtBannerAd.this.listener.isDestroyed()) {
                LogUtil.debug("GDTBigBanner", "gdt banner onRenderFail is destroy");
                return;
            }
            // Only the failed pending template is destroyed; currentTemplate and the container
            // keep what they showed, and the host gets code -1 with the render code in the
            // message.
            GdtBannerAd.this.pendingTemplate.destroy();
            GdtBannerAd.this.listener.onFailed(this.slotId, this.token, -1, SystemClock.elapsedRealtime() - this.startTime, "gdt code:" + code + " ,msg: render fail");
        }

        @Override
        public void onEvent(int code, String msg) {
        }

        @Override
        public void onVideoStart(long current, long total) {
        }

        @Override
        public void onClick(View widget, int[] location) {
        }

        @Override
        public void onTouch(int[] location) {
        }

        /**
         * The privacy, permission and description callbacks map to clickArea 0, 1 and 2 of
         * showPrivacyInfo.
         */
        @Override
        public void onPrivacyClick(View widget, int[] location) {
            GdtBannerAd.this.showPrivacyInfo(0);
        }

        @Override
        public void onMuteClick(View widget, int[] location, boolean muteStatus) {
        }

        @Override
        public void onPermissionClick(View widget, int[] location) {
            GdtBannerAd.this.showPrivacyInfo(1);
        }

        @Override
        public void onDescriptionClick(View widget, int[] location) {
            GdtBannerAd.this.showPrivacyInfo(2);
        }

        @Override
        public void onViewAttached() {
        }

        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onCloseClick(View widget, int[] location) {
            // Only tells the host about the close; the template and the container stay until the
            // host calls destroy.
            if (GdtBannerAd.this.listener.isDestroyed()) {
                LogUtil.debug("GDTBigBanner", "gdt banner onCloseClick is destroy");
            } else {
                GdtBannerAd.this.listener.onClosed(this.slotId, this.token);
            }
        }

        @Override
        public void onCreativeClick(View widget, int[] location) {
        }

        @Override
        public void onButtonClick(View widget, int[] location) {
        }

        @Override
        public void onIconClick(View widget, int[] location) {
        }

        @Override
        public void onTitleClick(View widget, int[] location) {
        }

        @Override
        public void onVideoProgress(long current, long total) {
        }

        @Override
        public void onVideoPause(long current, long total) {
        }

        @Override
        public void onVideoComplete(long current, long total) {
        }

        @Override
        public void onImageClick(View widget, int[] location) {
        }

        @Override
        public void onVideoClick(View widget, int[] location) {
        }
    }
}
