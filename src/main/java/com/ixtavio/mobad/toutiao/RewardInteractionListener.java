/*
 * Receives the ByteDance SDK's playback events for one shown reward video and relays each one to
 * the owning TtRewardVideoLoader, reaching it through callable.task.loader. Show, click, close and
 * reward are first sent to the loader's reporter, tagged with the loader's posId and the task's
 * requestId, and then passed to the base ad's notify methods. The loader's clickReported flag is
 * shared state: RewardShowCallable.call resets it, and click handling here sets it. Click and
 * video-complete events are dropped once the loader is destroyed. Click notification is moved onto
 * the loader's main handler through ClickPostTask.
 */
package com.ixtavio.mobad.toutiao;

import android.os.Bundle;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.ixtavio.mobad.base.BaseInterstitialAd;

/**
 * 奖励视频事件监听器
 */
class RewardInteractionListener implements TTRewardVideoAd.RewardAdInteractionListener {

    /**
     * Holds the path to the task, which carries requestId, and through it to the loader, whose
     * fields every callback reads.
     */
    final RewardShowCallable callable;

    RewardInteractionListener(RewardShowCallable callable) {
        this.callable = callable;
    }

    @Override
    public void onAdShow() {
        com.ixtavio.cmn.an.log.LogUtil.debug(TtRewardVideoLoader.TAG, "TTRewardedVideoAd onAdShow");
        callable.task.loader.reporter.reportShow(callable.task.loader.posId, callable.task.requestId, true, callable.task.loader.showType);
        callable.task.loader.notifyShow();
    }

    @Override
    public void onAdVideoBarClick() {
        com.ixtavio.cmn.an.log.LogUtil.debug(TtRewardVideoLoader.TAG, "TTRewardedVideoAd onAdVideoBarClick");
        // A click arriving after destroy is neither reported nor forwarded.
        if (callable.task.loader.getState() == BaseInterstitialAd.STATE_DESTROYED) {
            return;
        }
        if (callable.task.loader.rewardVideoAd==null)
            return;
        // The interaction type is read from the ad stored on the loader, not from the callback, so
        // the ad must still be stored there; the check above guards this.
        int interactType = callable.task.loader.rewardVideoAd.getInteractionType();
        // The click counts as the first one only while clickReported is still false, and the flag is
        // then set to true.
        callable.task.loader.reporter.reportClick(callable.task.loader.posId,
                callable.task.requestId, InteractionTypeMapper.map(interactType), !callable.task.loader.clickReported);
        callable.task.loader.clickReported = true;
        // Reporting happens on the callback's thread; only the caller notification is posted to
        // the main handler.
        callable.task.loader.mainHandler.post(new ClickPostTask(this));
    }

    @Override
    public void onAdClose() {
        com.ixtavio.cmn.an.log.LogUtil.debug(TtRewardVideoLoader.TAG, "TTRewardedVideoAd onAdClose");
        callable.task.loader.reporter.reportClose(callable.task.loader.posId, callable.task.requestId);
        // The close ends the show: it is reported, then the loader's state and caller hear it.
        callable.task.loader.notifyClose();
    }

    @Override
    public void onVideoError() {
        com.ixtavio.cmn.an.log.LogUtil.debug(TtRewardVideoLoader.TAG, "TTRewardedVideoAd onVideoError");
        // No code or detail comes with the SDK callback, so a fixed message is passed on.
        callable.task.loader.notifyPlayError("tt, unknown play error");
    }

    @Override
    public void onRewardVerify(boolean b, int i, String s, int i1, String s1) {

    }

    @Override
    public void onRewardArrived(boolean b, int i, Bundle bundle) {
        // The reward is granted on onRewardArrived, only when the SDK marks it valid (b);
        // onRewardVerify is ignored.
        com.ixtavio.cmn.an.log.LogUtil.debug(TtRewardVideoLoader.TAG, "TTRewardedVideoAd onRewardVerify");
        if (!b) {
            return;
        }
        callable.task.loader.reporter.reportReward(callable.task.loader.posId, callable.task.requestId);
        callable.task.loader.notifyReward(new Object[0]);

    }

    @Override
    public void onSkippedVideo() {
        // A skip is only logged; it neither reports nor notifies, so the caller hears nothing
        // until close.
        com.ixtavio.cmn.an.log.LogUtil.debug(TtRewardVideoLoader.TAG, "TTRewardedVideoAd onSkippedVideo");
    }

    @Override
    public void onVideoComplete() {
        com.ixtavio.cmn.an.log.LogUtil.debug(TtRewardVideoLoader.TAG, "TTRewardedVideoAd onVideoComplete");
        // A completion after destroy is ignored, so a destroyed loader does not notify its caller.
        if (callable.task.loader.getState() == BaseInterstitialAd.STATE_DESTROYED) {
            return;
        }
        callable.task.loader.notifyVideoComplete();
    }
}
