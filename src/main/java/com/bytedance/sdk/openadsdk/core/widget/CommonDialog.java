/*
 * A dialog shown over an Activity, whose whole content is one view handed in by the caller.
 */
package com.bytedance.sdk.openadsdk.core.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * 通用弹窗：无标题，内容由调用方给出
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Activity activity) {
        super(activity);
        // The no-title feature must be requested before any content is added, so it is set here,
        // ahead of any setContentLayout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setContentLayout(View layout) {
        setContentView(layout);
    }
}
