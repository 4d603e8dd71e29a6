/*
 * Lazily creates one cached thread pool that all callers share; the lock makes sure it is created
 * only once, even when threads call at the same time.
 */
package com.selvilio.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    private static ExecutorService executor;

    private static final Object lock = new Object();

    public static ExecutorService getExecutor(){
        synchronized (lock) {
            if (executor == null)
            {
                executor = Executors.newCachedThreadPool();
            }
        }
        return executor;
    }

}
