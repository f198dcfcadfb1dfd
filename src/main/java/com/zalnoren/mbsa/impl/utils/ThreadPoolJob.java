package com.zalnoren.mbsa.impl.utils;

/**
 * A job that the ThreadPoolManager runs on one of its ThreadPoolExecutor threads.
 */
public interface ThreadPoolJob {
    public void run();
}
