/* Stand-in for the Pangle SDK's native ad type and the listener of its bound views. */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeAd {
    /** What a click on the ad opens (2 browser, 3 landing page, 4 download, 5 dial). */
    int getInteractionType();

    interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }
}
