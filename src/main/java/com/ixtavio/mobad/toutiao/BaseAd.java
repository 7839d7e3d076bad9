package com.ixtavio.mobad.toutiao;

import com.ixtavio.mobad.gdt.AdApi;

/** A banner adapter as the mediation caller drives it, told the bidding type it takes part in. */
public interface BaseAd extends AdApi {
    /**
     * The value is the mediation's own code; this interface does not check it.
     */
    void setBiddingType(int biddingType);
}
