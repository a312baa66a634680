// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.NumericMetric;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A series of numbers that keeps its latest values.
 */
public class NumericSeries extends Series<List<NumericMetric>> {

    private final int historySize;
    private final Deque<NumericMetric> history = new ArrayDeque<>();
    private final List<SeriesAggregator> aggregators = new CopyOnWriteArrayList<>();
    private boolean aggregates;
    private boolean scaleDynamic = true;
    private Number scaleMinimum;

    public NumericSeries(String id, String longName, String shortName, String description, String unit) {
        this(id, longName, shortName, description, unit, 60);
    }

    public NumericSeries(String id, String longName, String shortName, String description, String unit, int historySize) {
        super(id, longName, shortName, description, unit);
        this.historySize = historySize;
    }

    public void enableNumericAggregators() {
        aggregates = true;
    }

    public void setScaleDynamic(boolean scaleDynamic) {
        this.scaleDynamic = scaleDynamic;
    }

    public void setScaleMinimum(Number scaleMinimum) {
        this.scaleMinimum = scaleMinimum;
    }

    public void addAggregator(SeriesAggregator aggregator) {
        aggregators.add(aggregator);
    }

    @Override
    public void post(NumericMetric metric) {
        super.post(metric);
        synchronized (history) {
            history.addLast(metric);
            while (history.size() > historySize) {
                history.removeFirst();
            }
        }
        for (SeriesAggregator aggregator : aggregators) {
            if (aggregator.getSource() == this) {
                aggregator.accept(metric);
            }
        }
    }

    /**
     * @return the latest values, oldest first
     */
    @Override
    public List<NumericMetric> getMetrics() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }
}
