package com.zalnoren.mbsa.impl.utils;

import java.util.Vector;

/**
 * The one thread pool of the process. Jobs run on ThreadPoolExecutor daemon threads; a worker that
 * has been idle longer than IDLE_TIMEOUT is ended by checkTimeouted().
 */
public class ThreadPoolManager {
    /** Milliseconds a worker may stay idle before checkTimeouted() ends it */
    public static final long IDLE_TIMEOUT = 60000;

    private static ThreadPoolManager threadPoolManager = new ThreadPoolManager();

    /** Workers waiting for a job; all fields of the workers are guarded by this manager */
    protected Vector idle = new Vector();

    public static ThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }

    /**
     * Hands the job to an idle worker, or to a new one, and returns at once.
     * @param job   job to run
     * @param name  thread name of the worker while it runs the job
     */
    public synchronized void execute(ThreadPoolJob job, String name) {
        if(Logger.DEBUG)Logger.DEBUG("[ThreadPoolManager][execute] " + name + " idle: " + idle.size());
        ThreadPoolExecutor executor;
        if (idle.size() > 0) {
            executor = (ThreadPoolExecutor)idle.remove(idle.size() - 1);
        } else {
            executor = new ThreadPoolExecutor(this);
            executor.setDaemon(true);
            executor.start();
        }
        executor.setName(name);
        executor.job = job;
        notifyAll();
    }

    /**
     * The loop of a worker: runs the jobs handed to it until runsAllow is false.
     * @param executor  the calling worker
     */
    public void jobWait(ThreadPoolExecutor executor) {
        while (true) {
            ThreadPoolJob job;
            synchronized (this) {
                while (executor.runsAllow && executor.job == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        idle.removeElement(executor);
                        executor.runsAllow = false;
                    }
                }
                if (!executor.runsAllow) {
                    return;
                }
                job = executor.job;
            }
            try {
                job.run();
            } catch (Throwable t) {
                Logger.ERROR("[ThreadPoolManager][jobWait] Job failed: " + executor.getName(), t);
            }
            synchronized (this) {
                executor.job = null;
                executor.waitTime = System.currentTimeMillis();
                idle.addElement(executor);
            }
        }
    }

    /**
     * Ends the workers that have been idle longer than IDLE_TIMEOUT.
     */
    public synchronized void checkTimeouted() {
        long now = System.currentTimeMillis();
        for (int i = idle.size() - 1; i >= 0; i--) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor)idle.elementAt(i);
            if (now - executor.waitTime > IDLE_TIMEOUT) {
                if(Logger.DEBUG)Logger.DEBUG("[ThreadPoolManager][checkTimeouted] End: " + executor);
                idle.removeElementAt(i);
                executor.runsAllow = false;
            }
        }
        notifyAll();
    }
}
