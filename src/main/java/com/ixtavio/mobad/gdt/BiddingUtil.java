package com.ixtavio.mobad.gdt;

import com.ixtavio.mobad.base.BaseInterstitialAd;
import com.qq.e.comm.pi.IBidding;

/** Bidding results told to the ad network, and the prices read from it. */
final class BiddingUtil {
    /** Loss reason: another bid was higher. */
    static final int LOSS_LOWER_PRICE = 1;

    private BiddingUtil() {
    }

    /** A win is paid at the ad's own price. */
    static void notifyWin(IBidding ad) {
        if (ad != null) {
            // The win is sent at the ad's own eCPM, so no second price reaches the network.
            ad.sendWinNotification(ad.getECPM());
        }
    }

    static void notifyLoss(int secondToWinBid, IBidding ad) {
        if (ad != null) {
            // Every loss goes out with reason 1, whatever the actual reason.
            ad.sendLossNotification(secondToWinBid, LOSS_LOWER_PRICE);
        }
    }

    /** The price a loaded ad bids, 0 without an ad. */
    static int getBidInfo(IBidding ad) {
        // Unlike getEcpm, this ignores the owner's state.
        return ad == null ? 0 : ad.getECPM();
    }

    /** 0 once the adapter is destroyed or has no ad. */
    static int getEcpm(BaseInterstitialAd owner, IBidding ad) {
        // A destroyed adapter reports 0, so the caller gets no price from it.
        if (ad == null || owner.getState() == BaseInterstitialAd.STATE_DESTROYED) {
            return 0;
        }
        return ad.getECPM();
    }
}
