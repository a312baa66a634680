// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.NumericMetric;

/**
 * A series of values under one id. It keeps a running aggregate of all values posted, and a
 * current aggregate of the values since its last zero().
 *
 * @param <T> what getMetrics returns
 */
public abstract class Series<T> {

    private final String id;
    private final AggregatePackage all = new AggregatePackage();
    private final AggregatePackage current = new AggregatePackage();
    private volatile Number latest;
    private volatile Number scaleMaximum = 0;

    protected Series(String id, String longName, String shortName, String description, String unit) {
        this.id = id;
        MetroStore.INSTANCE.join(this);
    }

    public String getId() {
        return id;
    }

    /**
     * Adds a posted value.
     */
    public void post(NumericMetric metric) {
        double value = metric.getValue().doubleValue();
        latest = metric.getValue();
        all.add(value);
        current.add(value);
    }

    /**
     * @return the number of values posted
     */
    public long getCount() {
        return all.getCount();
    }

    /**
     * @return the last value posted, or null
     */
    public Number getLatest() {
        return latest;
    }

    /**
     * @return the mean of every value posted
     */
    public double getMean() {
        return all.getMean();
    }

    /**
     * @return the live aggregate of the values posted since its last zero()
     */
    public AggregatePackage getCurrentAggregate() {
        return current;
    }

    public Number getScaleMaximum() {
        return scaleMaximum;
    }

    public void setScaleMaximum(Number scaleMaximum) {
        this.scaleMaximum = scaleMaximum;
    }

    public abstract T getMetrics();
}
