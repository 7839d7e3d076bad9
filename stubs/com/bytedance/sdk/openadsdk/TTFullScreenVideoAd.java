/*
 * Stand-in for the Pangle SDK's full-screen video ad. showFullScreenVideoAd opens a full-screen
 * dialog whose video plays through at once (show, then video complete); its download bar, shown
 * when asked for, reports a bar click, and its "×" closes it.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTFullScreenVideoAd extends TTClientBidding {
    private final String codeId;
    private FullScreenVideoAdInteractionListener listener;
    private boolean showDownLoadBar;
    private Dialog dialog;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    TTFullScreenVideoAd(AdSlot slot) {
        super(slot.price());
        this.codeId = slot.getCodeId();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setShowDownLoadBar(boolean show) {
        this.showDownLoadBar = show;
    }

    /** What a click on the ad opens: 4, an app download. */
    public int getInteractionType() {
        return TTNativeExpressAd.INTERACTION_DOWNLOAD;
    }

    public void showFullScreenVideoAd(Activity activity) {
        if (dialog != null) {
            return;
        }
        final Dialog shown = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout box = new FrameLayout(activity);
        TextView video = text(activity, "Video of " + codeId, Color.DKGRAY);
        box.addView(video, new FrameLayout.LayoutParams(-1, -1));
        if (showDownLoadBar) {
            TextView bar = text(activity, "Download", 0xFF1E6FD9);
            bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdVideoBarClick();
                    }
                }
            });
            box.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        }
        TextView close = text(activity, "×", Color.BLACK);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shown.dismiss();
            }
        });
        box.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        shown.setContentView(box);
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });
        dialog = shown;
        shown.show();
        // No skip control exists here, so onSkippedVideo is never called and onVideoComplete
        // follows onAdShow at once; the Pangle SDK plays a real video and reports completion, or a
        // skip through its skip button, only when playback ends.
        if (listener != null) {
            listener.onAdShow();
            listener.onVideoComplete();
        }
    }

    static TextView text(Context context, String value, int background) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(background);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
