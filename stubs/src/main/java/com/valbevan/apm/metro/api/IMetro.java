// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.NumericMetric;

/**
 * The host's metrics store: series by id.
 */
public interface IMetro {

    /**
     * @return the series with that id, or null
     */
    Series<?> getSeries(String id);

    /**
     * Adds the value to the series with that id; a post to an id with no series is dropped.
     */
    void post(String id, NumericMetric metric);
}
