// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * A task that a DriftAwareThread runs on its schedule.
 */
public interface ITimerTask {

    /**
     * One run, at that time in ms.
     */
    void run(long now) throws Exception;

    /**
     * Called after each run with its duration and the time the next run is due, both in ms.
     *
     * @return the time the next run is to be due
     */
    long callback(long duration, long next) throws Exception;
}
