package com.ixtavio.mobad.toutiao;

import android.content.Context;
import android.view.View;

import com.ixtavio.mobad.ad.privacy.ComplianceInfo;
import com.ixtavio.mobad.ad.privacy.PrivacyHandler;

import java.util.List;

/**
 * Makes a native ad's compliance views work: a tap on a compliance view opens the privacy page, on
 * a permission view the permission list, on a function view the app's description; the view's
 * callback then hears which view it was. A null list binds nothing.
 */
final class TtComplianceViewBinder {
    /**
     * This binder only ever calls onActionWithView; it never calls onAction.
     */
    interface ComplianceViewCallback {
        void onAction();

        void onActionWithView(View view);
    }

    private TtComplianceViewBinder() {
    }

    static void bind(Context context, List<View> complianceViews, ComplianceViewCallback complianceCallback,
                     List<View> permissionViews, ComplianceViewCallback permissionCallback,
                     List<View> functionViews, ComplianceViewCallback functionCallback,
                     PrivacyHandler handler, ComplianceInfo info) {
        // The areas passed to PrivacyHandler are 0 for compliance, 1 for permission and 2 for
        // function. Each list gets its own listeners, so the order of binding does not matter.
        bind(context, complianceViews, complianceCallback, 0, handler, info);
        bind(context, permissionViews, permissionCallback, 1, handler, info);
        bind(context, functionViews, functionCallback, 2, handler, info);
    }

    private static void bind(final Context context, List<View> views, final ComplianceViewCallback callback,
                             final int clickArea, final PrivacyHandler handler, final ComplianceInfo info) {
        if (views == null) {
            return;
        }
        // setOnClickListener replaces any listener the view already had.
        for (View view : views) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a handler nothing opens, but the callback still hears the tap.
                    if (handler != null) {
                        handler.show(context, clickArea, info, null);
                    }
                    // The callback is not null-checked, so it must be given whenever its list is
                    // non-null.
                    callback.onActionWithView(v);
                }
            });
        }
    }
}
