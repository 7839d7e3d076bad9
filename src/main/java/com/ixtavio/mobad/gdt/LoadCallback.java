/*
 * Receives the result of caching a banner's images. Unless the host listener reports destroyed, it
 * posts a RenderTask to the main thread to build the template. It holds what RenderTask needs: the
 * owning GdtBannerAd, the items, the loader, the slot id, the ad and the reporter. Per-image
 * errors are ignored here, and RenderTask detects any missing local file itself.
 */
package com.ixtavio.mobad.gdt;

import com.ixtavio.mobad.core.TemplateReporter;
import com.ixtavio.mobad.core.loader.TemplateLoader;
import com.ixtavio.mobad.core.thread.ThreadUtil;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.util.List;

class LoadCallback implements TemplateLoader.Callback {
    final GdtBannerAd owner;
    final List items;
    final TemplateLoader loader;
    final String slotId;
    final NativeUnifiedADData adData;
    final TemplateReporter reporter;

    LoadCallback(GdtBannerAd owner, List items, TemplateLoader loader, String slotId, NativeUnifiedADData adData, TemplateReporter reporter) {
        this.owner = owner;
        this.items = items;
        this.loader = loader;
        this.slotId = slotId;
        this.adData = adData;
        this.reporter = reporter;
    }

    @Override
    public void onLoadError(String imgUrl, int errorCode) {
    }

    @Override
    public void onLoadFailed(String imgUrl) {
    }

    @Override
    public void onLoadSuccess() {
        if (this.owner.listener.isDestroyed()) {
            return;
        }
        ThreadUtil.postToMain(new RenderTask(this));
    }
}
