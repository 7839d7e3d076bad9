package com.ixtavio.mobad.ad.listener;

/**
 * Handed in by the mediation caller for a splash: hears each step of the placement posId for the
 * request requestId, with its times in milliseconds; first marks the first show or click of an ad.
 */
public interface AdEventListener {
    void onLoadStart();

    void onLoadSuccess(String posId, String requestId, long costMs, int ecpm);

    /**
     * code is the failure's reason; costMs is the time until the load failed.
     */
    void onLoadFail(String posId, String requestId, int code, long costMs);

    void onShow(String posId, String requestId, boolean first, int showType);

    void onClick(String posId, String requestId, String interactionType, boolean first);

    void onClose(String posId, String requestId);
}
