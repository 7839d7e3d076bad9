/*
 * showStageDialog calls onContinueWatch and onExitWatch on the matching dialog events.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy;

/**
 * 弹窗按钮的回调，由激励视频的播放页传入
 */
public interface WatchCallback {

    void onContinueWatch();

    void onExitWatch();

    void onReduceTime(int reduceTime);
}
