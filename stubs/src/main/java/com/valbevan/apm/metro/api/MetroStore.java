// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.NumericMetric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one metrics store of the host. Every series joins it under its id when it is built; a
 * series already there under that id stays.
 */
public final class MetroStore implements IMetro {

    public static final MetroStore INSTANCE = new MetroStore();

    private final Map<String, Series<?>> series = new ConcurrentHashMap<>();

    private MetroStore() {
    }

    void join(Series<?> s) {
        series.putIfAbsent(s.getId(), s);
    }

    @Override
    public Series<?> getSeries(String id) {
        return series.get(id);
    }

    @Override
    public void post(String id, NumericMetric metric) {
        Series<?> s = series.get(id);
        if (s != null) {
            s.post(metric);
        }
    }

    /**
     * @return every series, sorted by id
     */
    public List<Series<?>> all() {
        List<Series<?>> list = new ArrayList<>(series.values());
        list.sort((a, b) -> a.getId().compareTo(b.getId()));
        return list;
    }
}
