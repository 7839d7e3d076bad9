package com.ixtavio.cmn.an.transactivity.api;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts a TransActivity, from any context, that runs the given callback: code without an
 * activity of its own gets one this way. Each callback is taken by the one activity started for it.
 */
public final class TransActivityLauncher {
    static final String EXTRA_ID = "trans_activity_id";
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    /**
     * Guarded by its own lock, because start and take may run on different threads.
     */
    private static final Map<Integer, TransActivityCallback> CALLBACKS = new HashMap<>();

    private TransActivityLauncher() {
    }

    public static void start(Context context, TransActivityCallback callback) {
        // Ids start at 1, so 0, the default for a missing extra, never matches a callback.
        int id = NEXT_ID.incrementAndGet();
        synchronized (CALLBACKS) {
            // Stored before the activity starts, so its onCreate finds the callback.
            CALLBACKS.put(id, callback);
        }
        // NEW_TASK lets a context that is not an activity, such as the application, start it.
        Intent intent = new Intent(context, TransActivity.class).putExtra(EXTRA_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static TransActivityCallback take(int id) {
        synchronized (CALLBACKS) {
            return CALLBACKS.remove(id);
        }
    }
}
