/*
 * Stand-in for the GDT SDK's interstitial. A slot id of digits is known; any other id is answered
 * with onNoAD. Loading fetches the creative image from the local CreativeServer on a background
 * thread; an image that cannot be fetched or read gives onRenderFail. show puts the image in a
 * dialog over half the screen, showFullScreenAD over all of it: tapping the image is a click, the
 * close control or close() dismisses it.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.comm.pi.IBidding;
import com.qq.e.comm.util.AdError;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import adserver.CreativeServer;

public class UnifiedInterstitialAD implements IBidding {
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean destroyed;
    private Bitmap creative;
    private Dialog dialog;
    private int bidPrice;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        load("half.png");
    }

    public void loadFullScreenAD() {
        load("full.png");
    }

    private void load(String name) {
        creative = null;
        if (posId == null || !posId.matches("\\d+")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        listener.onNoAD(new AdError(AdError.NO_AD, "no ad for slot " + posId));
                    }
                }
            });
            return;
        }
        final String url = CreativeServer.url("gdt/" + posId + "/" + name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        listener.onADReceive();
                        if (bitmap == null) {
                            listener.onRenderFail();
                        } else {
                            creative = bitmap;
                            listener.onRenderSuccess();
                        }
                    }
                });
            }
        }, "gdt-interstitial").start();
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

    public void show(Activity activity) {
        show(activity, false);
    }

    public void showFullScreenAD(Activity activity) {
        show(activity, true);
    }

    private void show(Activity activity, boolean fullScreen) {
        if (destroyed || creative == null || dialog != null) {
            return;
        }
        final Dialog shown = new Dialog(activity, fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Dialog);
        FrameLayout box = new FrameLayout(activity);
        box.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(creative);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    listener.onADClicked();
                }
            }
        });
        box.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextSize(20);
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
                listener.onADClosed();
            }
        });
        dialog = shown;
        shown.show();
        if (!fullScreen) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            shown.getWindow().setLayout(width * 3 / 4, height / 2);
        }
        listener.onADOpened();
        listener.onADExposure();
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void destroy() {
        destroyed = true;
        creative = null;
    }

    @Override
    public int getECPM() {
        // The price comes only from the slot id, so a slot bids the same on every load: "1" hashes
        // to 49, and 49 % 900 + 100 gives 149. The GDT SDK reports the eCPM the ad server set for
        // the loaded ad.
        return creative == null ? -1 : 100 + Math.abs(posId.hashCode() % 900);
    }

    @Override
    public void sendWinNotification(int price) {
        // This only stores the price and sends nothing, where the GDT SDK reports the bidding
        // result for the ad.
        bidPrice = price;
    }

    @Override
    public void sendLossNotification(int winPrice, int reason) {
        bidPrice = -winPrice;
    }
}
