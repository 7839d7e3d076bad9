/*
 * Stand-in for the Pangle SDK's client-bidding side of an ad: the price the ad bids, and the
 * auction's outcome told back to the SDK (kept, as the SDK would report it).
 */
package com.bytedance.sdk.openadsdk;

public abstract class TTClientBidding {
    private final int price;
    private volatile Integer settledPrice;

    protected TTClientBidding(int price) {
        this.price = price;
    }

    public int getPrice() {
        return price;
    }

    /** The ad won the auction at price. */
    public void win(int price) {
        settledPrice = price;
    }

    /** The ad lost to a bid of winnerPrice. */
    public void loss(int winnerPrice) {
        settledPrice = -winnerPrice;
    }
}
