// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api.metrics;

/**
 * One value of a series, with its timestamp in ms.
 */
public class NumericMetric {

    private final Number value;
    private final long timestamp;

    public NumericMetric(Number value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public Number getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
