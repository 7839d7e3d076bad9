package com.ixtavio.cmn.an.device.screen;

import android.content.Context;

public final class ScreenUtil {
    private ScreenUtil() {
    }

    /** Width of the screen in pixels, as the context's display metrics give it. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Height of the screen in pixels, as the context's display metrics give it. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float pxToDp(Context context, int px) {
        // density is pixels per dp: at density 2.0, 90 px is 45.0 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10.5 dp at density 1.5 is 15.75,
        // so 16 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
