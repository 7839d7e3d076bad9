package com.ixtavio.cmn.an.transactivity.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * What a transit activity does: TransActivityLauncher starts a TransActivity that hands its
 * lifecycle to this callback. Each step does nothing unless overridden.
 */
public abstract class TransActivityCallback {
    /**
     * Runs after the activity's own onCreate, in the activity started for this callback.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onStop(Activity activity) {
    }
}
