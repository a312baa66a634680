/*
 * Base for the memory samplers: it holds the ISampler registration and the last sample time, and
 * turns a pool id, a display name and a byte maximum into allocated, used and optional max series
 * measured in MB. activate builds the series through startSeries before registering, and
 * subclasses supply getPoolId, getName and, if they need to, getMax.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.memory;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.toolkit.thread.ThreadMXBeanUtil;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

public abstract class MemorySampler implements ISampler {

    public static final long BYTES_TO_MEGS = 1024L * 1024L;

    public static final long BYTES_TO_KB = 1024L;

    /**
     * Null until registration happens; unregisterService releases it.
     */
    protected ServiceRegistration registry;

    protected long now;

    protected abstract String getPoolId();

    protected abstract String getName();

    protected void activate(ComponentContext componentContext) {
        if (ThreadMXBeanUtil.isManagementAvailable()) {
            startSeries();
            registry = componentContext.getBundleContext().registerService(ISampler.class.getName(), this, null);
        }
    }

    protected void deactivate(final ComponentContext componentContext) {
        unregisterService();
    }

    /**
     * unregister throws IllegalStateException when the service is already unregistered, and that
     * exception is swallowed, so both the failure path and deactivate can call this.
     */
    public void unregisterService() {
        try {
            if (this.registry != null) {
                registry.unregister();
            }
        } catch (IllegalStateException e) {
            /* no harm done */
        }
    }

    /**
     * -1 means no known maximum, so the default startSeries builds no max series.
     */
    protected long getMax() {
        return -1;
    }

    /**
     * Always reports the sampler as due; it only records the timestamp.
     */
    public boolean isTime(long now) {
        this.now = now;
        return true;
    }


    protected void startSeries() {
        buildMemorySet(getPoolId(), getName(), getMax());
    }

    /**
     * Example: a memMax of 268435456 bytes gives a maxVal of 256, which becomes the fixed upper
     * scale of the max, allocated and used series. With -1 the max series is skipped, and the
     * other two keep a fixed minimum of 0 with no maximum set.
     */
    protected final void buildMemorySet(final String poolId, final String name, final long memMax) {
        long maxVal = memMax;
        if (maxVal != -1) {
            maxVal = maxVal / BYTES_TO_MEGS;
            NumericSeries max = new NumericSeries(poolId + "max", "Memory - " + name + " - Maximum (MB)", name + " - Max", "Tracks the maximum memory allocatable from the system to the JVM partition.", "MB", 60);
            max.setScaleMaximum(maxVal);
            max.setScaleDynamic(false);
            max.enableNumericAggregators();
        }
        NumericSeries allocated = new NumericSeries(poolId + "allocated", "Memory - " + name + " - Allocated (MB)", name + " - Alloc", "Tracks the memory currently allocated from the system to the JVM partition.", "MB", 60);
        allocated.setScaleMinimum(0);
        allocated.setScaleDynamic(false);
        if (maxVal != -1) {
            allocated.setScaleMaximum(maxVal);
            allocated.setScaleDynamic(false);
        }
        allocated.enableNumericAggregators();
        NumericSeries used = new NumericSeries(poolId + "used", "Memory - " + name + " - Used (MB)", name + " - Used", "Tracks the memory currently used by the JVM partition.", "MB", 60);
        used.setScaleMinimum(0);
        used.setScaleDynamic(false);
        if (maxVal != -1) {
            used.setScaleMaximum(maxVal);
            used.setScaleDynamic(false);
        }
        used.enableNumericAggregators();
    }

    /**
     * Only raises the scale maximum and never lowers it; max must be in the series' own unit,
     * which is MB here.
     */
    protected void reSetMax(Series series, long max) {
        Number scaleMaximum = series.getScaleMaximum();
        if (scaleMaximum.longValue() < max) {
            series.setScaleMaximum(max);
        }
    }

}
