/*
 * Runs the game's ads. onCreate builds the four ads with slot ids from the launching intent and
 * starts loading each. The static show methods are called from script; they move onto the UI
 * thread through the last created instance and either show a loaded ad or start a new load. The ad
 * listeners get this activity, so its public state fields and flags are open to them. Results for
 * the script are queued onto the GL thread.
 */
package org.cocos2dx.javascript;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.heytap.msp.mobad.api.ad.BannerAd;
import com.heytap.msp.mobad.api.ad.InterstitialAd;
import com.heytap.msp.mobad.api.ad.NativeAdvanceAd;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;

import org.cocos2dx.javascript.ad.AdState;
import org.cocos2dx.javascript.ad.BannerAdListener;
import org.cocos2dx.javascript.ad.InterstitialAdListener;
import org.cocos2dx.javascript.ad.NativeAdListener;
import org.cocos2dx.javascript.ad.RewardVideoAdListener;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import java.io.IOException;
import java.io.InputStream;

/**
 * The game's main activity: creates and loads the banner, interstitial, native and reward video ads;
 * results go to the game's script through the engine bridge.
 */
public class AppActivity extends Cocos2dxActivity {
	// the launching intent may give the ads' slot ids under these names
	public static final String EXTRA_BANNER_POS_ID = "bannerPosId";
	public static final String EXTRA_INTERSTITIAL_POS_ID = "interstitialPosId";
	public static final String EXTRA_NATIVE_POS_ID = "nativePosId";
	public static final String EXTRA_REWARD_VIDEO_POS_ID = "rewardVideoPosId";

	/**
	 * Static so the script-called methods can reach the activity; they need onCreate to have run
	 * first, else app is null.
	 */
	private static AppActivity app = null;

	public AdState mInterstitialAdState = AdState.AD_STATE_NOT_READY;
	/**
	 * Set when a show was asked for before the interstitial had loaded; cleared once it is shown.
	 */
	public boolean interstitialLoadShow = false;
	public AdState mNativeAdState = AdState.AD_STATE_NOT_READY;
	public INativeAdvanceData mINativeAdData = null;
	public boolean nativeIconLoadedShow = false;
	public AdState rewardedVideoAdState = AdState.AD_STATE_NOT_READY;

	BannerAd mBannerAd;
	InterstitialAd mInterstitialAd;
	NativeAdvanceAd mNativeAd;
	RewardVideoAd mRewardVideoAd;
	ImageView mNativeIconView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		mBannerAd = new BannerAd(this, posId(EXTRA_BANNER_POS_ID, "banner"));
		mBannerAd.setAdListener(new BannerAdListener(this));
		// The banner spans the width at the bottom of the engine's frame layout.
		mFrameLayout.addView(mBannerAd.getAdView(), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mInterstitialAd = new InterstitialAd(this, posId(EXTRA_INTERSTITIAL_POS_ID, "interstitial"));
		mInterstitialAd.setAdListener(new InterstitialAdListener(this));
		mNativeAd = new NativeAdvanceAd(this, posId(EXTRA_NATIVE_POS_ID, "native"), new NativeAdListener(this));
		mRewardVideoAd = new RewardVideoAd(this, posId(EXTRA_REWARD_VIDEO_POS_ID, "rewardVideo"),
				new RewardVideoAdListener(this));

		loadBannerAd();
		loadInterstitialAd(false);
		loadNativeAd();
		loadVideo();
	}

	private String posId(String extra, String fallback) {
		String id = getIntent().getStringExtra(extra);
		// Without the intent extra, the given literal name is used as the slot id.
		return id != null ? id : fallback;
	}

	public void logInfo(String msg) {
		Log.d("GameLog", msg);
	}

	public void loadBannerAd() {
		mBannerAd.loadAd();
	}

	public void loadInterstitialAd(boolean loadShow) {
		interstitialLoadShow = loadShow;
		mInterstitialAdState = AdState.AD_STATE_LOADING;
		mInterstitialAd.loadAd();
	}

	public void showInterstitialAdInternal() {
		// Only a loaded interstitial is shown. In any other state, loading included, a new load
		// starts, flagged to show.
		if (mInterstitialAdState == AdState.AD_STATE_LOADED) {
			interstitialLoadShow = false;
			mInterstitialAd.showAd();
		} else {
			loadInterstitialAd(true);
		}
	}

	public void hideInterstitialAdInternal() {
		mInterstitialAd.closeAd();
	}

	private void loadNativeAd() {
		mNativeAdState = AdState.AD_STATE_LOADING;
		mNativeAd.loadAd();
	}

	public void showNativeIconAdInternal() {
		nativeIconLoadedShow = false;
		if (mNativeIconView == null) {
			mNativeIconView = new ImageView(this);
			// The icon view is built and added once; later calls only update its description. Art
			// comes from the classpath, and an IOException while reading it is logged, leaving the
			// view without an image.
			try (InputStream art = AppActivity.class.getResourceAsStream("/art/native_icon.png")) {
				mNativeIconView.setImageBitmap(BitmapFactory.decodeStream(art));
			} catch (IOException e) {
				logInfo("native icon art: " + e);
			}
			mFrameLayout.addView(mNativeIconView, new FrameLayout.LayoutParams(160, 160, Gravity.TOP | Gravity.START));
		}
		// mINativeAdData must be set before this runs; it starts out null.
		mNativeIconView.setContentDescription(mINativeAdData.getTitle());
		// Marking the ad shown makes the next showNativeIconAd request a new load instead of
		// reusing this ad.
		mNativeAdState = AdState.AD_STATE_SHOW;
	}

	public void loadVideo() {
		rewardedVideoAdState = AdState.AD_STATE_LOADING;
		mRewardVideoAd.loadAd();
	}

	public void onRewardedVideoAdSuccess() {
		toScript("cc.game.emit('rewardedVideoAdSuccess')");
	}

	public void onRewardedVideoAdFail() {
		toScript("cc.game.emit('rewardedVideoAdFail')");
	}

	private void toScript(final String script) {
		// Script runs on the engine's GL thread, so each evaluation is queued there.
		runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
	}

	// called by the game's script through the engine bridge

	public static void showInterstitialAd() {
		// Ad calls and views are handled on the UI thread, not the script's thread.
		app.runOnUiThread(() -> app.showInterstitialAdInternal());
	}

	public static void showNativeIconAd() {
		app.runOnUiThread(() -> {
			if (app.mNativeAdState == AdState.AD_STATE_LOADED) {
				app.showNativeIconAdInternal();
			} else {
				app.nativeIconLoadedShow = true;
				app.loadNativeAd();
			}
		});
	}

	public static void showRewardVideoAd() {
		app.runOnUiThread(() -> {
			if (app.rewardedVideoAdState == AdState.AD_STATE_LOADED) {
				app.rewardedVideoAdState = AdState.AD_STATE_SHOW;
				app.mRewardVideoAd.showAd();
			} else {
				app.onRewardedVideoAdFail();
				app.loadVideo();
			}
		});
	}
}
