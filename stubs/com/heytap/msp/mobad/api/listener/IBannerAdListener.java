/*
 * Stand-in for the mobile ad SDK's banner listener, with the calls the game's BannerAdListener answers.
 */
package com.heytap.msp.mobad.api.listener;

public interface IBannerAdListener {
	void onAdShow();

	@Deprecated
	void onAdFailed(String msg);

	void onAdFailed(int code, String msg);

	void onAdReady();

	void onAdClose();

	void onAdClick();
}
