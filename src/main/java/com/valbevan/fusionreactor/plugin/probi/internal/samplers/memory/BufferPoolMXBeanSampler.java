/*
 * Publishes the JVM's buffer-pool statistics as metrics. On activation it checks that the platform
 * supports BufferPoolMXBean, builds three numeric series and one MXPool wrapper per pool, then
 * registers itself as an ISampler service. Each later sample call walks the shared pools list and
 * posts buffer count, capacity and memory used under per-pool paths. Paths built in startSeries
 * and in MXPool use the same prefix and suffixes, so posted values land in the series created at
 * activation.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.memory;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.toolkit.JavaUtils;
import com.valbevan.fusionreactor.toolkit.StringUtils;
import com.valbevan.fusionreactor.toolkit.thread.ThreadMXBeanUtil;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class BufferPoolMXBeanSampler implements ISampler {

    /**
     * Divisor for converting byte counts to megabytes; integer division truncates, so 1,572,864
     * bytes posts as 1 MB.
     */
    private static final long BYTES_TO_MEGS = 1024 * 1024;

    /**
     * Filled once during activation and then iterated on every sample; the copy-on-write list lets
     * sampling iterate without locking while entries are added.
     */
    private List<MXPool> pools = new CopyOnWriteArrayList<>();

    /**
     * Stays null when activation returns early, which unregisterService checks for.
     */
    private ServiceRegistration serviceRegistry;

    @IgnoreJRERequirement
    protected void activate(final ComponentContext context) {
        // Returns before touching BufferPoolMXBean, so no series are created and no service is
        // registered.
        if (JavaUtils.isPreJava7()) {
            return;
        }
        if (ThreadMXBeanUtil.isManagementAvailable()) {
            // Skip registration if the platform rejects BufferPoolMXBean
            try {
                // Probe call whose result is discarded; it only tests whether the platform accepts
                // the interface before any series or registration exist.
                ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
            } catch (IllegalArgumentException iae) {
                return;
            }

            // Series and pools are set up before registration, so the service never becomes
            // visible with an empty pools list.
            startSeries();
            final Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put(Constants.SERVICE_PID, getClass().getName());
            serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, props);
        }
    }

    protected void deactivate(ComponentContext componentContext) {
        unregisterService();
    }

    @Override
    public void unregisterService() {
        // ServiceRegistration.unregister throws IllegalStateException when the registration is
        // already gone, so repeated unregister calls are tolerated.
        try {
            if (serviceRegistry != null) {
                serviceRegistry.unregister();
            }
        } catch (IllegalStateException e) {
            //ignore
        }
    }

    @IgnoreJRERequirement
    private void startSeries() {
        final List<BufferPoolMXBean> platformMXBeans = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        for (final BufferPoolMXBean pool : platformMXBeans) {
            // The title-cased name is used both in the series paths here and in the MXPool paths,
            // keeping the two in step.
            final String poolName = StringUtils.toTitleCase(pool.getName());

            final NumericSeries poolCountSeries = new NumericSeries("/com/valbevan/fusionreactor/buffer/pool/" +
                    poolName + "/size",
                    poolName + " Buffers Count",
                    poolName + " - Buffers",
                    "Number of buffers in '" + poolName +
                            "' pool",
                    "#", 60);
            poolCountSeries.enableNumericAggregators();

            final NumericSeries poolUsedSeries = new NumericSeries("/com/valbevan/fusionreactor/buffer/pool/" +
                    poolName + "/used",
                    poolName + " Memory Used (MB)",
                    poolName + " - Used",
                    "Memory used by '" + poolName + "' pool",
                    "MB", 60);
            poolUsedSeries.enableNumericAggregators();

            final NumericSeries poolCapacitySeries = new NumericSeries("/com/valbevan/fusionreactor/buffer/pool/" +
                    poolName + "/capacity",
                    poolName + " Capacity (MB)",
                    poolName + " - Capacity",
                    "Capacity of '" + poolName + "' pool",
                    "MB", 60);
            poolCapacitySeries.enableNumericAggregators();
            // Only the capacity series gets a fixed scale starting at zero; count and used keep
            // the default scaling.
            poolCapacitySeries.setScaleMinimum(0);
            poolCapacitySeries.setScaleDynamic(false);

            pools.add(new MXPool(poolName, pool));
        }
    }

    @Override
    @IgnoreJRERequirement
    public void sample(final IMetricStore store, final ILogger logger) throws Throwable {
        // Posts three values per pool on each call; with no pools nothing is posted.
        for (final MXPool pool : pools) {
            pool.postCount(store);
            pool.postCapacity(store);
            pool.postUsed(store);
        }
    }

    @Override
    public boolean isTime(long currentTimeStamp) {
        // Always due, so every sampling pass calls sample.
        return true;
    }

    /**
     * Pairs one platform buffer pool with the precomputed metric paths its values are posted
     * under.
     */
    private static class MXPool {
        private final String name;
        private final BufferPoolMXBean pool;
        private final String countName;
        private final String capacityName;
        private final String usedName;

        private MXPool(final String name, final BufferPoolMXBean pool) {
            this.name = name;
            this.pool = pool;
            this.countName = "/com/valbevan/fusionreactor/buffer/pool/" + this.name + "/size";
            this.capacityName = "/com/valbevan/fusionreactor/buffer/pool/" + this.name + "/capacity";
            this.usedName = "/com/valbevan/fusionreactor/buffer/pool/" + this.name + "/used";
        }

        public String getName() {
            return name;
        }

        public BufferPoolMXBean getPool() {
            return pool;
        }

        @IgnoreJRERequirement
        public void postCount(final IMetricStore store) {
            long count = pool.getCount();
            // A -1 reading is posted as 0 rather than as a negative count.
            if (count == -1L) {
                count = 0;
            }

            store.post(countName, count);
        }

        @IgnoreJRERequirement
        public void postCapacity(final IMetricStore store) {
            long totalCapacity = pool.getTotalCapacity();
            // BufferPoolMXBean reports -1 when an estimate is undefined; posting 0 keeps the
            // series non-negative.
            if (totalCapacity == -1L) {
                totalCapacity = 0;
            }

            store.post(capacityName, totalCapacity / BYTES_TO_MEGS);
        }

        @IgnoreJRERequirement
        public void postUsed(final IMetricStore store) {
            long memUsed = pool.getMemoryUsed();
            if (memUsed == -1L) {
                memUsed = 0;
            }

            // Bytes are truncated to whole megabytes, so pools using under 1,048,576 bytes post 0.
            store.post(usedName, memUsed / BYTES_TO_MEGS);
        }
    }

}
