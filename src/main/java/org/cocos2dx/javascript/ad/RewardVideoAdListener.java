/*
 * Tracks reward video ad state on the owning activity and forwards reward and close events to it.
 * Each close reports onRewardedVideoAdFail and then schedules a new video load 400 ms later, so a
 * fresh ad is prepared after every showing.
 */
package org.cocos2dx.javascript.ad;

import android.os.Handler;
import android.util.Log;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;

import org.cocos2dx.javascript.AppActivity;

/**
 * 激励视频广告监听器
 */
public class RewardVideoAdListener  implements IRewardVideoAdListener{
	
	private AppActivity owner = null;
	
	public RewardVideoAdListener(AppActivity owner) {
		this.owner = owner;
	}
	
	private void printStatusMsg(String statusMsg) {
		Log.d("GameLog", statusMsg);
	}
	
	private void warningStatusMsg(String statusMsg) {
		Log.w("GameLog", statusMsg);
	}

	@Override
	public void onAdClick(long position) {
		//广告点击回调
	}

	@Override
	public void onAdFailed(int code, String msg) {
		// Both failure overloads only set the error state and start no reload.
		owner.rewardedVideoAdState = AdState.AD_STATE_ERROR;
	}

	@Override
	public void onAdFailed(String msg) {
		//广告加载失败
		owner.rewardedVideoAdState = AdState.AD_STATE_ERROR;
	}
	@Override
	public void onAdSuccess() {
		//视频广告加载成功
		owner.rewardedVideoAdState = AdState.AD_STATE_LOADED;
	}

	@Override
	public void onLandingPageClose() {
		// 关闭着落页
	}

	@Override
	public void onLandingPageOpen() {
		// 跳转着落页事件
	}

	@Override
	public void onReward(Object... args) {
		//视频奖励
		owner.onRewardedVideoAdSuccess();
	}

	@Override
	public void onVideoPlayClose(long position) {
		//视频广告关闭
		owner.onRewardedVideoAdFail();
		// The Handler uses the calling thread's looper, so the reload runs on the same thread 400
		// ms later rather than during the close callback itself.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	owner.loadVideo();
            }
        }, 400);
	}

	@Override
	public void onVideoPlayComplete() {
		//视频播放完成
	}

	@Override
	public void onVideoPlayError(String msg) {
		//视频播放失败
	}

	@Override
	public void onVideoPlayStart() {
		//视频播放开始
	}

}
