/*
 * Runs on the main thread after the images have loaded. It maps each loaded item to its local
 * file, picks a template by image mode and stores it as the owner's pending template. It then
 * renders the template with the feed ad's text and the file paths, and registers the content and
 * template views with the feed ad for click and show events. The render result comes back through
 * the owner's TemplateListener, which moves the pending template into the container.
 */
package com.ixtavio.mobad.toutiao;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.ixtavio.mobad.core.loader.TemplateLoader;
import com.ixtavio.mobad.template.impl.TemplateAdImpl;

import java.util.ArrayList;
import java.util.List;

class BannerRenderTask implements Runnable{
    final BannerLoadCallback parent;

    BannerRenderTask(BannerLoadCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Rechecked here because destroy can happen after the task was posted and before it runs.
        if (parent.owner.callback.isDestroyed()) {
            return;
        }
        List<String> filePaths = new ArrayList<>();
        for (int i = 0; i < parent.items.size(); i++) {
            String filePath = parent.owner.imageLoader.getLocalPath((TemplateLoader.Item) parent.items.get(i));
            // A single item with no local path fails the whole request with 10004, and no template
            // is built.
            if (TextUtils.isEmpty(filePath)) {
                parent.owner.callback.onLoadFailed(parent.owner.posId, parent.reqId, 10004
                        , 10004, SystemClock.elapsedRealtime() - parent.startTime,
                        "tt code:" + 10004 + " ,msg:" + "Render failed");
                return;
            }
            filePaths.add(filePath);
        }
        TemplateAdImpl templateAdImpl;
        // Mode 2 takes the small-image template. Mode 4 takes the group template only with at
        // least three files: for example, mode 4 with two files falls through to the large-image
        // template, as does mode 3.
        if (parent.imageMode == 2) {
            templateAdImpl = (TemplateAdImpl) TemplateAdImpl.createSmallImage(parent.owner.context, parent.owner.buildBannerSize(parent.owner.context), 2045
                    , parent.owner.eventListener,false);
        } else if (parent.imageMode == 4 && filePaths.size() > 2) {
            templateAdImpl = (TemplateAdImpl) TemplateAdImpl.createGroupImage(parent.owner.context, parent.owner.buildBannerSize(parent.owner.context), 2046
                    , parent.owner.eventListener,false);
        } else {
            templateAdImpl = (TemplateAdImpl) TemplateAdImpl.createLargeImage(parent.owner.context, parent.owner.buildBannerSize(parent.owner.context), 2044
                    , parent.owner.eventListener,false);
        }

        View contentView = templateAdImpl.getContentView();
        // Set before setListener and render, because the listener's success and failure paths read
        // pendingTemplate.
        parent.owner.pendingTemplate = templateAdImpl;
        parent.owner.pendingTemplate.setListener(parent.owner.new TemplateListener(parent.reqId,parent.startTime));
        parent.owner.pendingTemplate.render(parent.owner.buildTemplateData(filePaths));
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(contentView);
        clickableViews.add(parent.owner.pendingTemplate.getView());
        parent.feedAd.registerViewForInteraction(parent.owner.container, clickableViews, clickableViews,parent.owner.new FeedInteractionListener(parent.reqId));
    }
}
