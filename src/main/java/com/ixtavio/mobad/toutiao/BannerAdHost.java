package com.ixtavio.mobad.toutiao;

/** The mediation caller's side of a banner. */
public interface BannerAdHost {
    /**
     * Hears what a banner does; id is the request id or bid price the load was started with.
     * isDestroyed is the caller's own record that it destroyed the banner; the adapter then stops
     * reporting. A failure carries the SDK's code and the mediation's code.
     */
    interface Callback {
        /**
         * Checked before each report; once it returns true, the adapter reports nothing more for
         * this banner.
         */
        boolean isDestroyed();

        void onLoadSuccess(String posId, String id, long costMs);

        void onLoadFailed(String posId, String id, int code, int mappedCode, long costMs, String msg);

        void onAdShow(String posId, String id);

        void onAdClick(String posId, String id, String interactionType);

        void onAdClose(String posId, String id);
    }
}
