/*
 * Runs on the main thread after a banner's images are cached. It resolves each item to a local
 * path, picks a template builder by the ad's pattern type and image count, and renders it as the
 * owner's pendingTemplate. It then binds the ad to the owner's container, and the render result
 * arrives later through BannerRenderListener.
 */
package com.ixtavio.mobad.gdt;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtavio.mobad.core.loader.TemplateLoader;
import com.ixtavio.mobad.template.builder.TemplateBuilder;

import java.util.ArrayList;
import java.util.List;

class RenderTask implements Runnable {
    final LoadCallback callback;

    RenderTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Checked again because the owner can be destroyed between posting this task and running
        // it.
        if (this.callback.owner.listener.isDestroyed()) {
            return;
        }
        List<String> localImageUrls = new ArrayList<>();
        for (int i = 0; i < this.callback.items.size(); i++) {
            String localImagePath = this.callback.loader.getLocalPath((TemplateLoader.Item) this.callback.items.get(i));
            // Any item with no local file fails the whole render with 10004 before a template is
            // created.
            if (TextUtils.isEmpty(localImagePath)) {
                this.callback.owner.listener.onFailed(this.callback.slotId, this.callback.owner.requestId, 10004, SystemClock.elapsedRealtime() - this.callback.owner.loadStartTime, "gdt code:10004 ,msg:Render failed");
                return;
            }
            localImageUrls.add(localImagePath);
        }
        TemplateBuilder templateBuilder = null;
        // Pattern 1 uses the icon template. Pattern 3 with three or more images uses the group
        // template. Every other case uses the image template, so pattern 3 with two images or
        // pattern 4 with one image gives the image template.
        if (this.callback.adData.getAdPatternType() == 1) {
            templateBuilder = (TemplateBuilder) TemplateBuilder.createIconTemplate(this.callback.owner.context, this.callback.owner.buildTemplateSize(this.callback.owner.context), 2047, this.callback.reporter, false);
        } else if (this.callback.adData.getAdPatternType() != 3 || localImageUrls.size() <= 2) {
            templateBuilder = (TemplateBuilder) TemplateBuilder.createImageTemplate(this.callback.owner.context, this.callback.owner.buildTemplateSize(this.callback.owner.context), 2044, this.callback.reporter, false);
        } else {
            templateBuilder = (TemplateBuilder) TemplateBuilder.createGroupTemplate(this.callback.owner.context, this.callback.owner.buildTemplateSize(this.callback.owner.context), 2046, this.callback.reporter, false);
        }
        View adLogoView = templateBuilder.getLogoView();
        // Set before render so that BannerRenderListener, which reads pendingTemplate, finds this
        // template when the result is reported.
        this.callback.owner.pendingTemplate = templateBuilder;
        this.callback.owner.pendingTemplate.setListener(this.callback.owner.new BannerRenderListener(this.callback.slotId, this.callback.owner.requestId, this.callback.owner.loadStartTime));
        this.callback.owner.pendingTemplate.render(this.callback.owner.buildTemplateData(localImageUrls));
        List<View> viewList = new ArrayList<>();
        viewList.add(adLogoView);
        viewList.add(this.callback.owner.pendingTemplate.getView());
        // The logo view and the template view are passed in the view list, and the ad is bound to
        // adContainer, the view that getView returns.
        this.callback.adData.bindAdToView(this.callback.owner.context, this.callback.owner.adContainer, new FrameLayout.LayoutParams(0, 0), viewList);
    }
}
