/*
 * Receives native ad load results and records them on the owning activity. On success it stores
 * the first returned ad and may show it as an icon at once. On failure it marks the native state
 * as an error and falls back to loading an interstitial.
 */
package org.cocos2dx.javascript.ad;

import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;

/**
 * 原生广告监听器
 */
public class NativeAdListener implements INativeAdvanceLoadListener {
	
	private AppActivity owner = null;
	
	public NativeAdListener(AppActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onAdFailed(int code, String msg) {
		owner.mNativeAdState = AdState.AD_STATE_ERROR;
		owner.logInfo(""+ code +",Msg:"+ msg.toString());
		//原生广告失败了,我们尝试加载插屏
		owner.loadInterstitialAd(true);
	}

	@Override
	public void onAdSuccess(List<INativeAdvanceData> list) {

		owner.logInfo("\u52a0\u8f7d\u539f\u751f\u5e7f\u544a\u6210\u529f");
		// Only the first ad in the list is kept. A null or empty list is logged but leaves
		// mNativeAdState and mINativeAdData unchanged.
		if(list!=null&&list.size()>0){
			owner.mNativeAdState = AdState.AD_STATE_LOADED;
			owner.mINativeAdData = list.get(0);
			owner.logInfo("\u52a0\u8f7d\u539f\u751f\u5e7f\u544a\u6210\u529f,\u6709\u6548");
			if(owner.nativeIconLoadedShow){
				owner.logInfo("\u52a0\u8f7d\u539f\u751f\u5e7f\u544a\u6210\u529f,\u6709\u6548\uff0c\u76f4\u63a5\u5c55\u793a\u539f\u751fIcon");
				owner.showNativeIconAdInternal();
			}
		} else{
			owner.logInfo("\u52a0\u8f7d\u539f\u751f\u5e7f\u544a\u6210\u529f,\u65e0\u6548");
		}
	}

}
