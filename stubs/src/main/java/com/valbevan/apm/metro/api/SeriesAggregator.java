// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.NumericMetric;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rolls the values of its source (a series or another aggregator) up into buckets of a fixed
 * period, keeping the means of the latest buckets. A closed bucket's mean feeds the aggregators
 * whose source this one is.
 */
public class SeriesAggregator {

    private final int size;
    private final long periodMs;
    private final Object source;
    private final Deque<NumericMetric> buckets = new ArrayDeque<>();
    private final List<SeriesAggregator> downstream = new CopyOnWriteArrayList<>();
    private final AggregatePackage open = new AggregatePackage();
    private long bucketStart = -1;

    public SeriesAggregator(String name, String shortName, int size, int periodSeconds, Object source, Series<?> series) {
        this.size = size;
        this.periodMs = periodSeconds * 1000L;
        this.source = source;
        if (source instanceof SeriesAggregator) {
            ((SeriesAggregator) source).downstream.add(this);
        }
    }

    Object getSource() {
        return source;
    }

    synchronized void accept(NumericMetric metric) {
        long t = metric.getTimestamp();
        if (bucketStart < 0) {
            bucketStart = t - t % periodMs;
        }
        if (t >= bucketStart + periodMs) {
            NumericMetric closed = new NumericMetric(open.getMean(), bucketStart);
            buckets.addLast(closed);
            while (buckets.size() > size) {
                buckets.removeFirst();
            }
            open.zero();
            bucketStart = t - t % periodMs;
            for (SeriesAggregator next : downstream) {
                next.accept(closed);
            }
        }
        open.add(metric.getValue().doubleValue());
    }
}
