package com.ixtavio.mobad.ad.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixtavio.cmn.an.log.LogUtil;

import java.util.Map;

/**
 * Opens the page a privacy, permission or description click asks for; a permission list given as
 * the permissions themselves is shown in a dialog. Does nothing once released.
 */
public class PrivacyHandler {
    /**
     * volatile so that a release on one thread is seen by show on another.
     */
    private volatile boolean released;

    /** clickArea: 0 privacy agreement, 1 permissions, 2 description; extras go with the intent. */
    public void show(Context context, int clickArea, ComplianceInfo info, Bundle extras) {
        if (released || info == null) {
            return;
        }
        // A permission map is shown in place, and permissionsUrl is opened only when the map is
        // null. An empty map still opens the dialog, with an empty message.
        if (clickArea == 1 && info.permissions != null) {
            showPermissions(context, info.permissions);
            return;
        }
        // Any area other than 0 or 1 opens the description page.
        String url = clickArea == 0 ? info.privacyUrl : clickArea == 1 ? info.permissionsUrl : info.descriptionUrl;
        if (TextUtils.isEmpty(url)) {
            LogUtil.debug("PrivacyHandler", "no page for area " + clickArea);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity, such as the application context, start
        // the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    private void showPermissions(Context context, Map<String, String> permissions) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> permission : permissions.entrySet()) {
            text.append(permission.getKey()).append(": ").append(permission.getValue()).append('\n');
        }
        // trim drops the newline after the last entry.
        new AlertDialog.Builder(context).setTitle("权限").setMessage(text.toString().trim())
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void release() {
        released = true;
    }
}
