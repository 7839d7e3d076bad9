package com.ixtavio.mobad.gdt;

/** The mediation caller's side of a banner. */
public interface BannerCallback {
    /**
     * Hears what a banner does. isDestroyed is the caller's own record that it destroyed the
     * banner; the adapter then stops reporting.
     */
    interface Listener {
        boolean isDestroyed();

        /**
         * slotId and requestId tag every event, so the caller can tell banners and their loads
         * apart.
         */
        void onLoaded(String slotId, String requestId, long costMs);

        void onFailed(String slotId, String requestId, int code, long costMs, String msg);

        void onExposed(String slotId, String requestId);

        void onClicked(String slotId, String requestId);

        void onClosed(String slotId, String requestId);
    }
}
