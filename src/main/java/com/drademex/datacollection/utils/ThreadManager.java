/*
 * Hands out one shared cached thread pool, and replaces it with a new one whenever the current
 * pool has been shut down.
 */
package com.drademex.datacollection.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理：shutdown 之后再取时新建一个
 */
public class ThreadManager {
    private static ThreadPool mThreadPool;

    public static synchronized ThreadPool getThreadPool() {
        // Because of this check, later calls get a fresh pool instead of one that rejects tasks.
        if (mThreadPool == null || mThreadPool.executor.isShutdown()) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    public static class ThreadPool {
        private final ExecutorService executor = Executors.newCachedThreadPool();

        public void execute(Runnable runnable) {
            executor.execute(runnable);
        }

        public void shutdown() {
            executor.shutdown();
        }
    }
}
