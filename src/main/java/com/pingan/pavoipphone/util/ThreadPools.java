/*
 * Runs submitted tasks on a single shared cached thread pool, which creates threads as needed.
 */
package com.pingan.pavoipphone.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    static ExecutorService mExecutorService = Executors.newCachedThreadPool();

    public static void execute(Runnable r) {
        mExecutorService.execute(r);
    }
}
