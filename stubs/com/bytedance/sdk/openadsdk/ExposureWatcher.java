/* Part of the Pangle SDK stand-in: runs a show report once when a view is first on screen. */
package com.bytedance.sdk.openadsdk;

import android.view.View;

final class ExposureWatcher {
    private ExposureWatcher() {
    }

    static void onScreen(View view, final Runnable shown) {
        if (view.isAttachedToWindow()) {
            shown.run();
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                shown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
