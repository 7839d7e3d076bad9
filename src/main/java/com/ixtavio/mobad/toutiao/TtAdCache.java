package com.ixtavio.mobad.toutiao;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.util.HashMap;
import java.util.Map;

/** Reward videos waiting for the transit activity that shows them, by key; a null key finds nothing. */
final class TtAdCache {
    /**
     * A plain HashMap, reached only through static synchronized methods that share the class lock.
     * A second put under the same key replaces the first ad.
     */
    private static final Map<String, TTRewardVideoAd> ADS = new HashMap<>();

    private TtAdCache() {
    }

    static synchronized void put(String key, TTRewardVideoAd ad) {
        ADS.put(key, ad);
    }

    /**
     * Removes as it hands out, so each ad put here is handed out at most once.
     */
    static synchronized TTRewardVideoAd remove(String key) {
        return ADS.remove(key);
    }
}
