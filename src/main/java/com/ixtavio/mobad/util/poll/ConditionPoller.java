package com.ixtavio.mobad.util.poll;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread once a condition holds, checking it every intervalMs at most
 * maxTries times. A cancelled check stops the polling without running the action; when the tries
 * run out, the action runs only if runOnTimeout.
 */
public final class ConditionPoller {
    public interface ConditionCheck {
        boolean isReady();

        boolean isCancelled();
    }

    private ConditionPoller() {
    }

    public static void poll(final long intervalMs, final int maxTries, final ConditionCheck check, final Runnable action,
                            final boolean runOnTimeout) {
        // Every check, and the action, runs on the main looper, whatever thread calls poll.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The first check is posted at once, not after intervalMs.
        handler.post(new Runnable() {
            private int tries;

            @Override
            public void run() {
                // Cancellation is checked before readiness, so a cancelled poll never runs the
                // action, even when the condition already holds.
                if (check.isCancelled()) {
                    return;
                }
                boolean ready = check.isReady();
                // tries counts only failed checks. With maxTries 3 and intervalMs 100, checks run
                // at about 0, 100 and 200 ms. A maxTries of 0 or 1 gives up after one failed
                // check.
                if (ready || ++tries >= maxTries) {
                    if (ready || runOnTimeout) {
                        action.run();
                    }
                    return;
                }
                handler.postDelayed(this, intervalMs);
            }
        });
    }
}
