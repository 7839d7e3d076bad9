/*
 * Stand-in for the Pangle SDK's reward video ad. showRewardVideoAd opens a full-screen dialog whose
 * video plays through at once (show, video complete, reward verified and arrived); its "Download"
 * bar reports a bar click and its "×" closes it. An activity that is finishing cannot play it:
 * that reports a video error. A code id ending in 0 fails the reward's verification.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTRewardVideoAd extends TTClientBidding {
    private final String codeId;
    private final boolean verified;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean verified, int amount, String name, int errorCode, String errorMsg);

        void onRewardArrived(boolean verified, int rewardType, Bundle extra);

        void onSkippedVideo();
    }

    TTRewardVideoAd(AdSlot slot) {
        super(slot.price());
        this.codeId = slot.getCodeId();
        this.verified = slot.lastDigit() != '0';
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** What a click on the ad opens: 4, an app download. */
    public int getInteractionType() {
        return TTNativeExpressAd.INTERACTION_DOWNLOAD;
    }

    /**
     * This stub shows a dialog over the given activity, where the Pangle SDK starts its own reward
     * video activity.
     */
    public void showRewardVideoAd(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            if (listener != null) {
                listener.onVideoError();
            }
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout box = new FrameLayout(activity);
        box.addView(TTFullScreenVideoAd.text(activity, "Reward video of " + codeId, Color.DKGRAY), new FrameLayout.LayoutParams(-1, -1));
        TextView bar = TTFullScreenVideoAd.text(activity, "Download", 0xFF1E6FD9);
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdVideoBarClick();
                }
            }
        });
        box.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        TextView close = TTFullScreenVideoAd.text(activity, "×", Color.BLACK);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        box.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        dialog.setContentView(box);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onAdShow();
            listener.onVideoComplete();
            listener.onRewardVerify(verified, 1, "reward", 0, "");
            listener.onRewardArrived(verified, 0, new Bundle());
        }
    }
}
