/*
 * Hosts a callback registered with TransActivityLauncher and passes it the activity's create and
 * stop steps.
 */
package com.ixtavio.cmn.an.transactivity.api;

import android.app.Activity;
import android.os.Bundle;

/** The activity TransActivityLauncher starts: its lifecycle goes to the launcher's callback. */
public class TransActivity extends Activity {
    private TransActivityCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // take removes the entry, so only one activity gets it. Ids start at 1, so a missing extra
        // (0) finds nothing.
        callback = TransActivityLauncher.take(getIntent().getIntExtra(TransActivityLauncher.EXTRA_ID, 0));
        if (callback == null) {
            finish();
            return;
        }
        callback.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (callback != null) {
            callback.onStop(this);
        }
    }
}
