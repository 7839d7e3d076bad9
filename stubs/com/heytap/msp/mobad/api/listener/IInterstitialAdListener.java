/*
 * Stand-in for the mobile ad SDK's interstitial listener, with the calls the game's InterstitialAdListener answers.
 */
package com.heytap.msp.mobad.api.listener;

public interface IInterstitialAdListener {
	void onAdShow();

	@Deprecated
	void onAdFailed(String msg);

	void onAdFailed(int code, String msg);

	void onAdReady();

	void onAdClose();

	void onAdClick();
}
