/*
 * Stand-in for the mobile ad SDK's native ad: a load with a slot id answers with one item titled with
 * the slot id and the load count; an empty slot id fails with an error code.
 */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;

import java.util.Collections;

public class NativeAdvanceAd {
	private final String posId;
	private final INativeAdvanceLoadListener listener;
	private int loads;

	public NativeAdvanceAd(Context context, String posId, INativeAdvanceLoadListener listener) {
		this.posId = posId;
		this.listener = listener;
	}

	public void loadAd() {
		if (AdError.isEmpty(posId)) {
			listener.onAdFailed(AdError.EMPTY_POS_ID, "empty pos id");
			return;
		}
		loads++;
		String title = "Native ad " + posId + " #" + loads;
		INativeAdvanceData item = () -> title;
		listener.onAdSuccess(Collections.singletonList(item));
	}
}
