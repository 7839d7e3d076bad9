/*
 * Wraps the owner's bindVideoCallbacks in a Callable for notifyLoaded. Calling it binds the ad's
 * interaction listener for the stored request id and returns true.
 */
package com.ixtavio.mobad.toutiao;

import java.util.concurrent.Callable;

class BindVideoCallable implements Callable{
    final BindVideoTask task;

    BindVideoCallable(BindVideoTask task) {
        this.task = task;
    }

    @Override
    public Object call() throws Exception {
        return bindCallbacks();
    }

    public Boolean bindCallbacks() throws Exception {
        task.loadListener.owner.bindVideoCallbacks(task.ad, task.loadListener.requestId);
        return true;
    }
}
