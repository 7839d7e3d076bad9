/*
 * Runs submitted tasks on a shared pool that starts threads as needed and reuses idle ones.
 */
package com.ixtavio.cmn.an.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background threads for work that must stay off the main thread (downloads, disk).
 */
public final class ThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "mobad-worker");
            // Daemon threads, so pending work never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    private ThreadPool() {
    }

    /**
     * Tasks may run concurrently with each other.
     */
    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
