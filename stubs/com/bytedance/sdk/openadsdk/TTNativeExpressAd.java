/*
 * Stand-in for the Pangle SDK's express (SDK-rendered) banner. render fetches its image from the
 * local CreativeServer off the main thread and builds the banner view at the slot's express size:
 * the image, which reports a click when tapped, and a "×" that opens the dislike, whose first
 * reason is picked at once. The view reports one show once on screen. An image that cannot be
 * fetched or read gives onRenderFail (code 107). Results arrive on the main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import adserver.CreativeServer;

public class TTNativeExpressAd extends TTClientBidding {
    /** What a click on the ad opens: 4, an app download. */
    static final int INTERACTION_DOWNLOAD = 4;

    private final Context context;
    private final AdSlot slot;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private int slideIntervalTime;
    private volatile boolean destroyed;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(Context context, AdSlot slot) {
        super(slot.price());
        this.context = context;
        this.slot = slot;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity argument is ignored in this stub, so no dislike dialog appears and the first
     * reason is picked at once; in the Pangle SDK the activity hosts the dislike dialog, where the
     * user chooses a reason.
     */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    /** The banner's carousel interval; the stand-in shows one creative only. */
    public void setSlideIntervalTime(int intervalMs) {
        this.slideIntervalTime = intervalMs;
    }

    public void render() {
        final String url = CreativeServer.url("tt/" + slot.getCodeId() + "/express.png");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed || listener == null) {
                            return;
                        }
                        if (bitmap == null) {
                            listener.onRenderFail(null, "creative not readable: " + url, 107);
                        } else {
                            showView(bitmap);
                        }
                    }
                });
            }
        }, "tt-express-render").start();
    }

    private void showView(Bitmap bitmap) {
        float density = context.getResources().getDisplayMetrics().density;
        final FrameLayout view = new FrameLayout(context);
        view.setLayoutParams(new FrameLayout.LayoutParams((int) (slot.getExpressViewAcceptedWidth() * density),
                (int) (slot.getExpressViewAcceptedHeight() * density)));
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    listener.onAdClicked(view, INTERACTION_DOWNLOAD);
                }
            }
        });
        view.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView dislike = new TextView(context);
        dislike.setText("×");
        dislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTAdDislike.DislikeInteractionCallback callback = dislikeCallback;
                if (!destroyed && callback != null) {
                    callback.onShow();
                    callback.onSelected(0, "Not interested", false);
                }
            }
        });
        view.addView(dislike, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        ExposureWatcher.onScreen(view, new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    listener.onAdShow(view, INTERACTION_DOWNLOAD);
                }
            }
        });
        listener.onRenderSuccess(view, slot.getExpressViewAcceptedWidth(), slot.getExpressViewAcceptedHeight());
    }

    private static Bitmap fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
