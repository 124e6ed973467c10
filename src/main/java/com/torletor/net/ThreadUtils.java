/*
 * Holds one process-wide thread pool sized to the processor count, built when the class loads and
 * handed out through a static getter.
 */
package com.torletor.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

    private ThreadUtils() {
    }

    private static int NUMBER_OF_CORES = Runtime.getRuntime()
            .availableProcessors();

    /**
     * Core and maximum size are equal and the queue is unbounded, so extra tasks wait in line
     * instead of adding threads; on 4 cores at most 4 run at once.
     */
    private static ExecutorService defaultExecutorService = new ThreadPoolExecutor(
            NUMBER_OF_CORES, NUMBER_OF_CORES, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public static ExecutorService getDefaultExecutorService() {
        return defaultExecutorService;
    }

}
