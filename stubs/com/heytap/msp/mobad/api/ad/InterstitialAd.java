/*
 * Stand-in for the mobile ad SDK's interstitial ad: a load with a slot id makes one ad ready (an empty
 * slot id fails with an error code), a show uses it up, a close ends the shown ad.
 */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

public class InterstitialAd {
	private final String posId;
	private IInterstitialAdListener listener;
	private boolean ready;
	private boolean shown;

	public InterstitialAd(Activity activity, String posId) {
		this.posId = posId;
	}

	public void setAdListener(IInterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		if (AdError.isEmpty(posId)) {
			listener.onAdFailed(AdError.EMPTY_POS_ID, "empty pos id");
			return;
		}
		ready = true;
		listener.onAdReady();
	}

	public void showAd() {
		if (!ready) {
			listener.onAdFailed(AdError.NO_AD_LOADED, "no ad loaded");
			return;
		}
		ready = false;
		shown = true;
		listener.onAdShow();
	}

	public void closeAd() {
		if (shown) {
			shown = false;
			listener.onAdClose();
		}
	}
}
