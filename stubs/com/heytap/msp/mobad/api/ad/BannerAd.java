/*
 * Stand-in for the mobile ad SDK's banner ad. A load with a slot id fills the ad view with a new ad
 * (a plain coloured strip titled with the slot id and the load count) and reports it shown once the
 * view sits in a layout; an empty slot id fails with an error code. Tapping the strip is a click,
 * tapping its "x" closes it.
 */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.heytap.msp.mobad.api.listener.IBannerAdListener;

public class BannerAd {
	private final String posId;
	private final FrameLayout adView;
	private final TextView creative;
	private IBannerAdListener listener;
	private int loads;

	public BannerAd(Activity activity, String posId) {
		this.posId = posId;
		adView = new FrameLayout(activity);
		adView.setVisibility(View.GONE);
		creative = new TextView(activity);
		creative.setBackgroundColor(Color.rgb(30, 90, 168));
		creative.setTextColor(Color.WHITE);
		creative.setGravity(Gravity.CENTER);
		creative.setOnClickListener(v -> listener.onAdClick());
		adView.addView(creative, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
		TextView close = new TextView(activity);
		close.setText("x");
		close.setTextColor(Color.WHITE);
		close.setPadding(24, 0, 24, 0);
		close.setOnClickListener(v -> {
			adView.setVisibility(View.GONE);
			listener.onAdClose();
		});
		adView.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	public void setAdListener(IBannerAdListener listener) {
		this.listener = listener;
	}

	public View getAdView() {
		return adView;
	}

	public void loadAd() {
		if (AdError.isEmpty(posId)) {
			listener.onAdFailed(AdError.EMPTY_POS_ID, "empty pos id");
			return;
		}
		loads++;
		creative.setText("Ad " + posId + " #" + loads);
		adView.setVisibility(View.VISIBLE);
		listener.onAdReady();
		if (adView.getParent() != null) {
			listener.onAdShow();
		}
	}
}
