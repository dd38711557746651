/* Stand-in for the UVC camera library (no registry serves the build this app calls): runs short
 * tasks off the calling thread. */
package com.serenegiant.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void queueEvent(Runnable task) {
        EXECUTOR.execute(task);
    }
}
