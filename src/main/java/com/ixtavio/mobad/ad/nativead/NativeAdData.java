package com.ixtavio.mobad.ad.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A loaded native ad as the caller lays it out: its texts, images and material, and the views it
 * binds for shows, clicks, the video and the compliance pages.
 */
public interface NativeAdData {
    /** Told when a compliance view is tapped. */
    interface ComplianceCallback {
        /**
         * Two forms are declared: one without the tapped view and one that receives it.
         */
        void onAction();

        void onAction(View view);
    }

    String getTitle();

    String getDescription();

    List<AdImage> getIconList();

    List<AdImage> getImageList();

    AdImage getLogoImage();

    String getAdTag();

    String getButtonText();

    int getMaterialType();

    boolean isVideoAd();

    /** In milliseconds. */
    int getVideoDuration();

    String getExtraInfo();

    /**
     * The app's name, version and developer, each possibly null.
     */
    ComplianceAppInfo getComplianceInfo();

    /** Binds the ad's container and the views whose taps are clicks; before bindMediaView. */
    void bindView(Context context, FrameLayout container, List<View> clickViewList);

    /**
     * Call after bindView on the same ad; the listener hears the video's start, end and failure.
     */
    void bindMediaView(Context context, FrameLayout container, NativeVideoListener listener);

    /** Taps on the views open the privacy page and the permission list. */
    void bindComplianceView(Context context, List<View> complianceViewList, ComplianceCallback complianceCallback,
                            List<View> permissionViewList, ComplianceCallback permissionCallback);

    /** As bindComplianceView, and taps on the function views open the app's description. */
    void bindComplianceViewWithThree(Context context, List<View> complianceViewList, ComplianceCallback complianceCallback,
                                     List<View> permissionViewList, ComplianceCallback permissionCallback,
                                     List<View> functionViewList, ComplianceCallback functionCallback);

    /**
     * The listener hears only the ad's first show and first click.
     */
    void setInteractionListener(NativeAdInteractionListener listener);
}
