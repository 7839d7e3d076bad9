package com.ixtavio.mobad.common.util;

/**
 * Runs one tracked piece of work (a load) at a time: trigger hands the listener an event, which the
 * work ends with onSuccess or onFail. A trigger that comes while an event is open runs once that
 * event ends.
 */
public class ExposureTracker {
    public interface TrackerListener {
        void onTrigger(TrackerEvent event);
    }

    private final TrackerListener listener;
    /**
     * The event now running, or null; guarded by this.
     */
    private TrackerEvent open;
    private boolean pending;

    public ExposureTracker(TrackerListener listener) {
        this.listener = listener;
    }

    public void trigger() {
        TrackerEvent event;
        synchronized (this) {
            if (open != null) {
                // Any number of triggers while one event is open fold into a single later run.
                pending = true;
                return;
            }
            event = open = new TrackerEvent();
        }
        // The listener is called outside the lock, so it may end its event at once, even inside
        // onTrigger.
        listener.onTrigger(event);
    }

    private void end(TrackerEvent event) {
        synchronized (this) {
            // A second end of the same event, or an end after a newer event started, is ignored.
            if (open != event) {
                return;
            }
            open = null;
            if (!pending) {
                return;
            }
            pending = false;
        }
        // The pending run starts on the thread that ended the event.
        trigger();
    }

    /** One triggered run; only its first end counts. */
    public class TrackerEvent {
        public void onSuccess() {
            end(this);
        }

        public void onFail() {
            end(this);
        }
    }
}
