/*
 * Mirrors interstitial ad events into the owning activity's mInterstitialAdState and logs each one
 * through the activity. A successful load can trigger immediate display when the activity has set
 * interstitialLoadShow.
 */
package org.cocos2dx.javascript.ad;

import android.os.Handler;
import android.os.Message;

import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

import org.cocos2dx.javascript.AppActivity;

/**
 * 插屏广告监听器
 */
public class InterstitialAdListener  implements IInterstitialAdListener{

	private AppActivity owner = null;
	
	public InterstitialAdListener(AppActivity owner) {
		this.owner = owner;
	}
	@Override
    public void onAdShow() {
        owner.logInfo("InterstitialAd onAdShow");
        owner.mInterstitialAdState = AdState.AD_STATE_SHOW;
    }

    @Override
    public void onAdFailed(String s) {
        owner.logInfo("InterstitialAd onAdFailed:, msg:"+s);
        // Both failure overloads set the same error state, so callers need not care which one the
        // SDK uses.
        owner.mInterstitialAdState = AdState.AD_STATE_ERROR;
    }

    @Override
    public void onAdFailed(int i, String s) {
        owner.logInfo("InterstitialAd onAdFailed:code:"+i+", msg:"+s);
        owner.mInterstitialAdState = AdState.AD_STATE_ERROR;
    }

    @Override
    public void onAdReady() {
        owner.logInfo("InterstitialAd onAdReady");
        owner.mInterstitialAdState = AdState.AD_STATE_LOADED;
        // Lets a caller request "show as soon as loaded"; without the flag the ad stays LOADED
        // until shown elsewhere.
        if(owner.interstitialLoadShow){
            owner.showInterstitialAdInternal();
        }
    }
    
	@Override
	public void onAdClose() {
		owner.logInfo("InterstitialAd onAdClose");
		// Close marks the ad HIDE, not NOT_READY, and nothing here starts a new load.
		owner.mInterstitialAdState = AdState.AD_STATE_HIDE; 
	}

	@Override
	public void onAdClick() {
		owner.logInfo("InterstitialAd onAdClick");
	}
	
	private Handler delayHideHandler = new Handler() {
		public void handleMessage(Message msg) {
			owner.hideInterstitialAdInternal();
			super.handleMessage(msg);
		}
	};

}
