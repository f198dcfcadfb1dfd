/*
 * A worker thread bound to one ThreadPoolManager, which it hands itself to once it starts.
 */
package com.zalnoren.mbsa.impl.utils;

public class ThreadPoolExecutor extends Thread {
    protected ThreadPoolManager manager;
    protected ThreadPoolJob     job;
    protected long            waitTime;
    protected boolean        runsAllow;

    public ThreadPoolExecutor(ThreadPoolManager manager) {
        super("[mBSA][ThreadPoolExecutor]");
        this.manager   = manager;
        // Records the construction time in milliseconds.
        this.waitTime  = System.currentTimeMillis();
        this.runsAllow = true;
        if(Logger.DEBUG)Logger.DEBUG("[ThreadPoolExecutor] Constructed: " + this);
    }
    
    public void run() {
        super.run();
        if(Logger.DEBUG)Logger.DEBUG("[ThreadPoolExecutor] Started: " + this);
        // run returns, and the thread ends, only when the manager's jobWait returns.
        this.manager.jobWait(this);
        if(Logger.DEBUG)Logger.DEBUG("[ThreadPoolExecutor] Stopped: " + this);
    }

    
}
