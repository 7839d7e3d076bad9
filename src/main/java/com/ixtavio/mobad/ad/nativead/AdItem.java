package com.ixtavio.mobad.ad.nativead;

/**
 * One ad of a load's result, as the mediation caller bids with it: its price, the auction's
 * outcome, how it is shown, and its end.
 */
public abstract class AdItem {
    /**
     * The price the caller bids with; notifyBidding then gets the price the ad won at.
     */
    public abstract int getEcpm();

    /** The ad won the auction. */
    public abstract void notifyBidding(int realPrice);

    /** The ad lost or failed in the auction. */
    public abstract void reportError(int error, String reason, int price);

    public abstract void setShowType(int type);

    public abstract void destroy();
}
