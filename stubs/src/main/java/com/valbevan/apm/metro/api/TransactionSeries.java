// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.NumericMetric;

/**
 * The history of a transaction flavour, filled by the host's transaction tracker as its
 * transactions end.
 */
public class TransactionSeries extends Series<TransactionAggregate> {

    private final TransactionAggregate aggregate = new TransactionAggregate();

    public TransactionSeries(String id, String longName, String shortName, String description) {
        super(id, longName, shortName, description, "ms");
    }

    /**
     * Adds an ended transaction.
     */
    public void addTransaction(long durationMs, boolean error, long timestamp) {
        synchronized (aggregate) {
            aggregate.add(durationMs, error);
        }
        post(new NumericMetric(durationMs, timestamp));
    }

    /**
     * @return a copy of the totals so far
     */
    @Override
    public TransactionAggregate getMetrics() {
        synchronized (aggregate) {
            return new TransactionAggregate(aggregate);
        }
    }
}
