package com.ixtavio.mobad.toutiao;

import com.bytedance.sdk.openadsdk.TTClientBidding;

/** Bidding results told to the Pangle SDK, and the prices read from its ads. */
final class TtAdHelper {
    private TtAdHelper() {
    }

    /** The price a loaded ad bids, 0 without an ad. */
    static int getEcpm(TTClientBidding ad) {
        return ad == null ? 0 : ad.getPrice();
    }

    /** A win is paid at the ad's own price. */
    static void sendWinNotice(TTClientBidding ad) {
        if (ad != null) {
            // The price is read from the ad at the moment the notice is sent.
            ad.win(ad.getPrice());
        }
    }

    /**
     * A loss is reported with the winner's price, not this ad's own; a null ad is skipped.
     */
    static void sendLossNotice(TTClientBidding ad, int winnerPrice) {
        if (ad != null) {
            ad.loss(winnerPrice);
        }
    }
}
