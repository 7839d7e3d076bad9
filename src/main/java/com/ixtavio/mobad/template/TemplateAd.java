/*
 * Adds a second listener type to TemplateView whose callbacks name each of the ad's controls
 * (close, skip, replay, mute, feedback, download and more), pass the clicked view with its click
 * area, and give video callbacks a position and duration.
 */
package com.ixtavio.mobad.template;

import android.view.View;

/** A template of the same family, whose listener names what happens in the ad's own terms. */
public interface TemplateAd extends TemplateView {
    /**
     * Overloads the setListener that TemplateView declares, so an implementation has to provide
     * both, one for each listener type.
     */
    void setListener(TemplateAdListener listener);

    interface TemplateAdListener {
        void onRenderSuccess();

        void onAdClick(View view, int[] clickArea);

        /**
         * Same as onAdClick plus the clickFeedback flag, so a listener can tell which of the two
         * paths a click took.
         */
        void onAdClickWithFeedback(View view, int[] clickArea, boolean clickFeedback);

        void onError(int errorCode, String errorMsg);

        void onVideoStart(long position, long duration);

        void onDismiss();

        void onRenderFail(int resultCode);

        void onStatusChange(int resultCode);

        void onVideoProgress(long position, long duration);

        void onVideoPause(long position, long duration);

        void onVideoComplete(long position, long duration);

        void onCloseClick(View view, int[] clickArea);

        void onVideoClick(View view, int[] clickArea);

        void onAreaClick(int[] clickArea);

        void onPrivacyClick(View view, int[] clickArea);

        void onPermissionClick(View view, int[] clickArea);

        void onIntroductionClick(View view, int[] clickArea);

        void onSkipClick(View view, int[] clickArea);

        void onReplayClick(View view, int[] clickArea);

        void onMuteClick(View view, int[] clickArea);

        void onFeedbackClick(View view, int[] clickArea);

        void onDownloadClick(View view, int[] clickArea);
    }
}
