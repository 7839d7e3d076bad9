/*
 * Stand-in for the Pangle SDK's splash ad, built from the request: its view shows the creative
 * with a "Skip" button. It reports a show once the view is on screen, a click when the creative is
 * tapped, and a close (type 1) when skipped.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CSJSplashAd extends TTClientBidding {
    private final FrameLayout view;
    private SplashAdListener listener;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    CSJSplashAd(Context context, AdSlot slot) {
        super(slot.price());
        view = new FrameLayout(context);
        TextView creative = TTFullScreenVideoAd.text(context, "Splash of " + slot.getCodeId(), 0xFF2E7D32);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSplashAdClick(CSJSplashAd.this);
                }
            }
        });
        view.addView(creative, new FrameLayout.LayoutParams(-1, -1));
        TextView skip = TTFullScreenVideoAd.text(context, "Skip", Color.BLACK);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSplashAdClose(CSJSplashAd.this, 1);
                }
            }
        });
        view.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        ExposureWatcher.onScreen(view, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSplashAdShow(CSJSplashAd.this);
                }
            }
        });
    }

    public View getSplashView() {
        return view;
    }

    /** What a tap on the ad opens: 3, a landing page. */
    public int getInteractionType() {
        return 3;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }
}
