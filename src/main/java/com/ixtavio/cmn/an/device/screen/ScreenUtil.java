package com.ixtavio.cmn.an.device.screen;

import android.content.Context;

public final class ScreenUtil {
    private ScreenUtil() {
    }

    /** Width of the screen in pixels, as the context's display metrics give it. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
