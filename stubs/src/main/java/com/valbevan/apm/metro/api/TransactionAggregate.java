// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api;

/**
 * Totals of the transactions that have ended: their count, summed duration, and of those the
 * errors' count and summed duration. Durations are in ms.
 */
public class TransactionAggregate {

    private long count;
    private double sum;
    private long errorCount;
    private long errorDuration;

    public TransactionAggregate() {
    }

    TransactionAggregate(TransactionAggregate other) {
        count = other.count;
        sum = other.sum;
        errorCount = other.errorCount;
        errorDuration = other.errorDuration;
    }

    void add(long durationMs, boolean error) {
        count++;
        sum += durationMs;
        if (error) {
            errorCount++;
            errorDuration += durationMs;
        }
    }

    public long getCountInhibitMetrics() {
        return count;
    }

    public double getSum() {
        return sum;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getErrorDuration() {
        return errorDuration;
    }
}
