/*
 * Stand-in for the GDT SDK's native ad: its texts, pattern, image URLs, app info and price.
 * bindAdToView makes the given views report clicks and reports one exposure once the container
 * is on screen.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.pi.IBidding;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import adserver.CreativeServer;

public class NativeUnifiedADData implements IBidding {
    private final String title;
    private final String desc;
    private final int patternType;
    private final String iconUrl;
    private final String imgUrl;
    private final List<String> imgList;
    private final NativeUnifiedADAppMiitInfo appMiitInfo;
    private final int ecpm;
    private NativeADEventListener eventListener;
    private volatile boolean destroyed;
    private int bidPrice;

    private NativeUnifiedADData(String title, String desc, int patternType, String iconUrl, String imgUrl, List<String> imgList, NativeUnifiedADAppMiitInfo appMiitInfo, int ecpm) {
        this.title = title;
        this.desc = desc;
        this.patternType = patternType;
        this.iconUrl = iconUrl;
        this.imgUrl = imgUrl;
        this.imgList = imgList;
        this.appMiitInfo = appMiitInfo;
        this.ecpm = ecpm;
    }

    static NativeUnifiedADData build(String posId, int index) {
        char last = posId.charAt(posId.length() - 1);
        int pattern = last == '1' ? 1 : last == '2' ? 2 : last == '3' ? 3 : 4;
        String base = "gdt/" + posId + "/" + index + "/";
        List<String> images = new ArrayList<>();
        if (pattern == 3) {
            for (int i = 0; i < 3; i++) {
                images.add(CreativeServer.url(base + "img" + i + ".png"));
            }
        }
        NativeUnifiedADAppMiitInfo info = new NativeUnifiedADAppMiitInfo("1." + index, "Developer " + posId,
                CreativeServer.url(base + "privacy"), CreativeServer.url(base + "permissions"), CreativeServer.url(base + "description"));
        return new NativeUnifiedADData("Ad " + posId + "#" + index, "Description of ad " + posId, pattern,
                CreativeServer.url(base + "icon.png"), CreativeServer.url(base + "image.png"), images, info,
                100 + Math.abs(posId.hashCode() % 900));
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public int getAdPatternType() {
        return patternType;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public List<String> getImgList() {
        return imgList;
    }

    public NativeUnifiedADAppMiitInfo getAppMiitInfo() {
        return appMiitInfo;
    }

    @Override
    public int getECPM() {
        return ecpm;
    }

    @Override
    public void sendWinNotification(int price) {
        // This stub only records the price in bidPrice, while the real SDK reports the win to its
        // ad network.
        bidPrice = price;
    }

    @Override
    public void sendLossNotification(int winPrice, int reason) {
        // This stub only stores the winning price negated and ignores the reason, while the real
        // SDK reports the loss to its ad network.
        bidPrice = -winPrice;
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.eventListener = listener;
    }

    /** Adds the network's logo with logoParams and binds clicks and exposure to clickViews. */
    public void bindAdToView(Context context, final NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews) {
        if (destroyed) {
            if (eventListener != null) {
                eventListener.onADError(new AdError(AdError.AD_DESTROYED, "ad destroyed"));
            }
            return;
        }
        // The logo here is an empty View added to the container with logoParams, whereas the real
        // SDK places its own ad logo there.
        container.addView(new View(context), logoParams);
        for (View view : clickViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NativeADEventListener listener = eventListener;
                    if (!destroyed && listener != null) {
                        listener.onADClicked();
                    }
                }
            });
        }
        if (container.isAttachedToWindow()) {
            exposed();
            return;
        }
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                container.removeOnAttachStateChangeListener(this);
                exposed();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    private void exposed() {
        NativeADEventListener listener = eventListener;
        if (!destroyed && listener != null) {
            listener.onADExposed();
        }
    }

    public void destroy() {
        destroyed = true;
        eventListener = null;
    }
}
