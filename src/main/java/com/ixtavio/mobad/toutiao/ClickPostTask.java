/*
 * Posted once for each click the reward listener accepts; running it forwards that click to the
 * loader's notifyClick.
 */
package com.ixtavio.mobad.toutiao;

/**
 * 点击回调投递任务
 */
class ClickPostTask implements Runnable {
    final RewardInteractionListener listener;

    ClickPostTask(RewardInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Runs on the main handler.
        listener.callable.task.loader.notifyClick();
    }
}
