package com.ixtavio.mobad.core.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread helper of the ad adapters.
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    /** Runs at once when called on the main thread, else posts to it. */
    public static void runOnMain(Runnable runnable) {
        // Comparing loopers tells whether this is the main thread; a thread without a looper gets
        // null and posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            postToMain(runnable);
        }
    }

    /** Always posts, so the runnable runs after the current main-thread message. */
    public static void postToMain(Runnable runnable) {
        // Each call makes a new Handler, but all of them feed the one main queue, so posts keep
        // their order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
