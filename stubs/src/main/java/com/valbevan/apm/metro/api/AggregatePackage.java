// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api;

/**
 * Count and sum of a run of values.
 */
public class AggregatePackage {

    private long count;
    private double sum;

    public AggregatePackage() {
    }

    public AggregatePackage(AggregatePackage other) {
        synchronized (other) {
            count = other.count;
            sum = other.sum;
        }
    }

    public void update(long value) {
        add(value);
    }

    synchronized void add(double value) {
        count++;
        sum += value;
    }

    public synchronized long getCount() {
        return count;
    }

    /**
     * @return the mean, 0 when empty
     */
    public synchronized double getMean() {
        return count == 0 ? 0 : sum / count;
    }

    public synchronized void zero() {
        count = 0;
        sum = 0;
    }
}
