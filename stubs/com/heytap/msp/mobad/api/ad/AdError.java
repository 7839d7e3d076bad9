/*
 * Stand-in for the mobile ad SDK's error codes: the ones the stand-in ads below answer with.
 */
package com.heytap.msp.mobad.api.ad;

final class AdError {
	static final int EMPTY_POS_ID = 1001;
	static final int NO_AD_LOADED = 1002;

	private AdError() {
	}

	static boolean isEmpty(String posId) {
		return posId == null || posId.trim().isEmpty();
	}
}
