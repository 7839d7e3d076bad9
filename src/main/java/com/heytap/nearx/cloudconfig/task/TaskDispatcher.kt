/*
 * Background executor for cloud config work.
 */
package com.heytap.nearx.cloudconfig.task

import java.util.concurrent.Executors

/** Runs the cloud config's background work. */
object TaskDispatcher {
    /**
     * A cached pool reuses idle threads, and daemon threads don't keep the process alive.
     */
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "CloudConfig-task").apply { isDaemon = true } }

    fun post(block: () -> Unit) {
        executor.execute(block)
    }
}
