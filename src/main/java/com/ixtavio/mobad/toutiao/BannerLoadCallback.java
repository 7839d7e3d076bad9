/*
 * Receives the template loader's result for one banner request. On success it hands rendering to
 * the main thread through BannerRenderTask, carrying the request id, start time, image mode,
 * loaded item list and feed ad that the task needs.
 */
package com.ixtavio.mobad.toutiao;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.ixtavio.mobad.core.loader.TemplateLoader;
import com.ixtavio.mobad.core.thread.ThreadUtil;

import java.util.List;

class BannerLoadCallback implements TemplateLoader.Callback{

    final List items;
    final String reqId;
    final long startTime;
    final TikTokBannerAd owner;
    final TTFeedAd feedAd;
    final int imageMode;

    BannerLoadCallback(TikTokBannerAd owner, List items, String reqId, long startTime, int imageMode, TTFeedAd feedAd) {
        this.owner = owner;
        this.items = items;
        this.reqId = reqId;
        this.startTime = startTime;
        this.imageMode = imageMode;
        this.feedAd = feedAd;
    }

    @Override
    public void onLoadSuccess() {
        // Once the host reports destroyed, nothing is posted, so no template is built for this
        // request.
        if (owner.callback.isDestroyed()) {
            return;
        }
        ThreadUtil.postToMain(new BannerRenderTask(this));
    }

    @Override
    public void onLoadFailed(String imageUrl) {
    }

    @Override
    public void onLoadError(String imageUrl, int errorCode) {
    }
}
