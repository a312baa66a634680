// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * A daemon thread that runs a task every interval on a fixed schedule: each run is due one
 * interval after the one before was due, so a late run does not push the later ones back. Runs
 * missed while late are skipped. A task that throws is logged and the schedule goes on.
 */
public class DriftAwareThread extends Thread {

    private final ITimerTask task;
    private final long intervalMs;
    private volatile boolean running = true;

    public DriftAwareThread(String name, ITimerTask task, long intervalMs) {
        super(name);
        this.task = task;
        this.intervalMs = intervalMs;
        setDaemon(true);
    }

    @Override
    public void run() {
        long due = System.currentTimeMillis() + intervalMs;
        while (running) {
            try {
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                if (!running) {
                    return;
                }
                long start = System.currentTimeMillis();
                try {
                    task.run(start);
                } catch (Exception e) {
                    System.err.println(getName() + ": the task has thrown " + e);
                    e.printStackTrace();
                }
                long end = System.currentTimeMillis();
                long next = due + intervalMs;
                if (next <= end) {
                    next += ((end - next) / intervalMs + 1) * intervalMs;
                }
                due = task.callback(end - start, next);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                System.err.println(getName() + ": the callback has thrown " + e);
                due += intervalMs;
            }
        }
    }

    /**
     * Ends the thread; a run under way finishes first.
     */
    public void stopTask() {
        running = false;
        interrupt();
    }
}
