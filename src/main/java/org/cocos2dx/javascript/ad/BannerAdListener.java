/*
 * Logs banner ad events from the ad SDK. On close or click it asks the owning activity to load a
 * fresh banner, so the banner keeps reloading with no state tracking here.
 */
package org.cocos2dx.javascript.ad;

import android.util.Log;

import com.heytap.msp.mobad.api.listener.IBannerAdListener;

import org.cocos2dx.javascript.AppActivity;

/**
 * banner 广告监听器
 */
public class BannerAdListener  implements IBannerAdListener{
	private AppActivity owner = null;
	
	public BannerAdListener(AppActivity owner) {
		this.owner = owner;
	}
	
    @Override
    public void onAdShow() {
        Log.d("GameLog","onBannerAdShow");
    }

    /**
     * The deprecated single-argument failure callback does nothing. Only the overload with an
     * error code logs the failure.
     */
    @Deprecated
    @Override
    public void onAdFailed(String s) {

    }

    @Override
    public void onAdFailed(int i, String s) {
        Log.d("GameLog","onBannerAdFailed:code:"+i+",msg:"+s);
    }

    @Override
    public void onAdReady() {
        Log.d("GameLog","onBannerAdReady");
    }

    @Override
    public void onAdClose() {
        Log.d("GameLog","onBannerAdClose");
        //关闭广告后再次尝试加载
        owner.loadBannerAd();
    }

    @Override
    public void onAdClick() {
        Log.d("GameLog","onBannerAdClick");
        //点击广告后再次尝试加载
        owner.loadBannerAd();
    }
}
