/*
 * When called, it resets the loader's first-click flag, attaches a new RewardInteractionListener
 * to the loaded ad, stores that ad as the loader's current ad, and returns true.
 */
package com.ixtavio.mobad.toutiao;

import java.util.concurrent.Callable;

class RewardShowCallable implements Callable<Boolean> {

    final RewardShowTask task;

    RewardShowCallable(RewardShowTask task) {
        this.task = task;
    }

    @Override
    public Boolean call() throws Exception {
        task.loader.clickReported = false;
        task.ad.setRewardAdInteractionListener(new RewardInteractionListener(this));
        task.loader.rewardVideoAd = task.ad;
        return true;
    }
}
