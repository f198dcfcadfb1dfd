/*
 * Checks that a pool worker, once idle, takes the next job and is ended by checkTimeouted only
 * once its idle time passes the limit. runAndIdle records the job's thread and waits until it sits
 * in the idle set.
 */
package com.zalnoren.mbsa.impl.utils;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolManagerTest {
    ThreadPoolManager manager = ThreadPoolManager.getThreadPoolManager();
    LinkedBlockingQueue workers = new LinkedBlockingQueue();

    ThreadPoolExecutor runAndIdle(boolean fail) throws Exception {
        manager.execute(new ThreadPoolJob() {
            public void run() {
                workers.add(Thread.currentThread());
                if (fail) throw new RuntimeException("job failed");
            }
        }, "[test]");
        ThreadPoolExecutor worker = (ThreadPoolExecutor)workers.poll(5, TimeUnit.SECONDS);
        // Up to 500 polls of 10 ms give the worker about five seconds to appear in the idle set.
        for (int i = 0; i < 500 && !manager.idle.contains(worker); i++) Thread.sleep(10);
        return worker;
    }

    @Test
    public void idleWorkersAreReusedUntilTheTimeoutEndsThem() throws Exception {
        ThreadPoolExecutor worker = runAndIdle(true);
        assertTrue(worker.isDaemon());
        // The worker has only just gone idle, so it stays, even after its last job threw.
        manager.checkTimeouted();
        assertSame(worker, runAndIdle(false));

        synchronized (manager) {
            // Moving waitTime back by IDLE_TIMEOUT plus one makes the next check treat the worker
            // as expired.
            worker.waitTime -= ThreadPoolManager.IDLE_TIMEOUT + 1;
        }
        manager.checkTimeouted();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(manager.idle.contains(worker));
    }
}
