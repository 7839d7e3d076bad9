/*
 * Stand-in for the mobile ad SDK's reward video listener, with the calls the game's RewardVideoAdListener answers.
 */
package com.heytap.msp.mobad.api.listener;

public interface IRewardVideoAdListener {
	void onAdClick(long position);

	void onAdFailed(int code, String msg);

	@Deprecated
	void onAdFailed(String msg);

	void onAdSuccess();

	void onLandingPageClose();

	void onLandingPageOpen();

	void onReward(Object... args);

	void onVideoPlayClose(long position);

	void onVideoPlayComplete();

	void onVideoPlayError(String msg);

	void onVideoPlayStart();
}
