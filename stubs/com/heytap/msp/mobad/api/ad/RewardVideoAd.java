/*
 * Stand-in for the mobile ad SDK's reward video ad: a load with a slot id makes one video ready (an
 * empty slot id fails with an error code); a show plays it through at once: start, complete, reward,
 * close.
 */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;

public class RewardVideoAd {
	static final long VIDEO_LENGTH_MS = 15000;

	private final String posId;
	private final IRewardVideoAdListener listener;
	private boolean ready;

	public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
		this.posId = posId;
		this.listener = listener;
	}

	public void loadAd() {
		if (AdError.isEmpty(posId)) {
			listener.onAdFailed(AdError.EMPTY_POS_ID, "empty pos id");
			return;
		}
		ready = true;
		listener.onAdSuccess();
	}

	public void showAd() {
		if (!ready) {
			listener.onVideoPlayError("no video loaded");
			return;
		}
		ready = false;
		listener.onVideoPlayStart();
		listener.onVideoPlayComplete();
		listener.onReward();
		listener.onVideoPlayClose(VIDEO_LENGTH_MS);
	}
}
