package com.ixtavio.mobad.common.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Small view helpers of the ad adapters. */
public final class ViewHelper {
    private ViewHelper() {
    }

    public static void setBackground(View view, Drawable background) {
        // A null background removes the view's background.
        view.setBackground(background);
    }
}
