/*
 * Samples each JVM memory pool through its MemoryPoolMXBean and posts the allocated, used and,
 * when defined, maximum sizes in megabytes to the metric store on each sample call. On activation
 * the component registers itself as an ISampler and as an EventHandler for the memorySpaceLogging
 * topic, and events on that topic turn detailed logging on or off. isTime counts its calls so that
 * every fifth one arms doLog, and the sample that follows also writes one space-separated usage
 * and threshold line per pool before disarming it. The pool list is built once and cached in
 * pools, and any series the metro service lacks is built on the fly.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.memory;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.toolkit.thread.ThreadMXBeanUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * This class uses The {@link java.lang.management.ManagementFactory#getMemoryPoolMXBeans() memory pool} {@code MXBeans} to
 * sample the JVM's Memory Pools.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class MXBeanSampler extends MemorySampler implements EventHandler {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logger;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    /**
     * Armed by isTime on every fifth call and cleared on other calls and at the end of sample.
     */
    private boolean doLog = false;
    /**
     * Set by handleEvent from memorySpaceLogging events; both this and doLog must be true before
     * the per-pool log lines are written.
     */
    private boolean loggingActive = true;
    /**
     * Holds 0 to 4 between isTime calls, because it resets when it reaches 5.
     */
    private int count = 0;
    private ServiceRegistration<?> serviceRegistrationEventHandler;
    /**
     * Null until the first tryGetMemoryPools call fills it; after that it is reused on every
     * sample.
     */
    private List<MXPool> pools = null;

    protected String getPoolId() {
        return "";
    }

    protected String getName() {
        return "";
    }

    /**
     * Builds a series set for every pool present at this moment and passes the raw byte maximum;
     * buildMemorySet converts it to MB and skips the max series when it is -1.
     */
    @Override
    protected void startSeries() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            buildMemorySet("/com/valbevan/fusionreactor/apm/memory/pool/" + pool.getName() + "/", pool.getName(), pool.getUsage().getMax());
        }
    }

    /**
     * Per-pool lines go to the logger parameter, which shadows the LogService field.
     */
    @SuppressWarnings("ConstantConditions")
    public void sample(IMetricStore store, ILogger logger) throws Throwable {
        final List<MXPool> pools = tryGetMemoryPools();
        for (MXPool mxPool : pools) {
            final MemoryPoolMXBean pool = mxPool.getPool();
            final String name = pool.getName();
            final MemoryUsage usage = pool.getUsage();
            final long max = usage.getMax();
            // Integer division truncates: 536870912 bytes becomes 512 MB, and 1048575 bytes
            // becomes 0.
            final long maxMeg = max / BYTES_TO_MEGS;
            final long alloc = usage.getCommitted() / BYTES_TO_MEGS;
            final long used = usage.getUsed() / BYTES_TO_MEGS;
            final IMetro service = metroService.service();
            Series allocSeries = service.getSeries(mxPool.allocName);
            // A pool with no series yet gets its set built here, and then the lookup is repeated.
            if (allocSeries == null) {
                buildMemorySet("/com/valbevan/fusionreactor/apm/memory/pool/" + name + "/", name, max);
                allocSeries = service.getSeries(mxPool.allocName);
            }
            Series usedSeries = service.getSeries(mxPool.usedName);
            // Scale maxima only grow, so a pool that goes past its earlier peak widens its chart
            // scale.
            reSetMax(allocSeries, alloc);
            reSetMax(usedSeries, used);
            // -1 means the pool reports no defined maximum, so the max series and its value are
            // left untouched.
            if (max != -1) {
                Series maxSeries = service.getSeries(mxPool.maxName);
                reSetMax(maxSeries, maxMeg);
                store.post(mxPool.maxName, maxMeg);
            }
            store.post(mxPool.allocName, alloc);
            store.post(mxPool.usedName, used);
            // The rest of the loop runs only when isTime armed doLog and no memorySpaceLogging
            // event has turned logging off.
            if (!doLog()) {
                continue;
            }

            // The defaults -1 and 0 stay in the line when a threshold is unsupported, which keeps
            // the field count fixed.
            long collectionThreshold = -1;
            long collectionCount = -1;
            int collectionThresholdExceeded = 0;

            long usageThreshold = -1;
            long usageCount = -1;
            int usageThresholdExceeded = 0;
            try {
                if (pool.isCollectionUsageThresholdSupported()) {
                    collectionThreshold = pool.getCollectionUsageThreshold();
                    collectionCount = pool.getCollectionUsageThresholdCount();
                    collectionThresholdExceeded = pool.isCollectionUsageThresholdExceeded() ? 1 : 0;
                }

            } catch (UnsupportedOperationException uso) {
                // Values read before the exception are kept, and the rest stay at their defaults.
                uso.printStackTrace();
            }

            try {
                if (pool.isUsageThresholdSupported()) {
                    usageThreshold = pool.getUsageThreshold();
                    usageCount = pool.getUsageThresholdCount();
                    usageThresholdExceeded = pool.isUsageThresholdExceeded() ? 1 : 0;
                }
            } catch (UnsupportedOperationException uso) {
                uso.printStackTrace();
            }
            // Replacing spaces makes the pool name one token, both in the line and in the log key.
            final String poolName = name.replace(" ", "-");
            final String poolType = pool.getType().name().replace(" ", "_");
            StringBuilder logString = new StringBuilder();
            // Field order: name, type, collection usage (five fields), collection count,
            // threshold, exceeded flag, current usage (five fields), usage count, threshold,
            // exceeded flag, peak usage (five fields).
            logString.append(poolName)
                    .append(" ")
                    .append(poolType)
                    .append(" ")
                    .append(logMemoryUsage(pool.getCollectionUsage()))
                    .append(" ")
                    .append(collectionCount)
                    .append(" ")
                    .append(collectionThreshold)
                    .append(" ")
                    .append(collectionThresholdExceeded)
                    .append(" ")
                    .append(logMemoryUsage(usage))
                    .append(" ")
                    .append(usageCount)
                    .append(" ")
                    .append(usageThreshold)
                    .append(" ")
                    .append(usageThresholdExceeded)
                    .append(" ")
                    .append(logMemoryUsage(pool.getPeakUsage()));
            logger.log("memory-" + poolName, logString.toString());
        }
        // Disarms logging until the next fifth isTime call.
        doLog = false;
    }

    private boolean doLog() {
        return loggingActive && doLog;
    }

    /**
     * Calls one to four leave doLog false, and the fifth sets it true and resets count to 0, so
     * the cycle repeats every five calls.
     */
    @Override
    public boolean isTime(final long now) {
        count++;
        if (count == 5) {
            doLog = true;
            count = 0;
        } else {
            doLog = false;
        }
        return super.isTime(now);
    }

    /**
     * Renders a usage as five fields: percent of max used, then used, committed, init and max in
     * bytes. Null gives 0 followed by four -1s, and an undefined max gives -1 for both percent and
     * max. Example: 50 MB used of a 200 MB max gives 25.
     */
    private String logMemoryUsage(MemoryUsage usage) {
        if (usage == null) {
            return "0 -1 -1 -1 -1";
        }
        final long max = usage.getMax();
        if (max == -1) {
            return String.format("-1 %d %d %d -1", usage.getUsed(), usage.getCommitted(), usage.getInit());
        }
        return (short) (usage.getUsed() * 100 / usage.getMax()) + " " +
                usage.getUsed() + " " +
                usage.getCommitted() + " " +
                usage.getInit() + " " +
                usage.getMax();
    }


    /**
     * Stores an empty list before querying, so if the query throws, later calls get that possibly
     * partial list instead of retrying; the failure also unregisters the ISampler service.
     */
    private List<MXPool> tryGetMemoryPools() {
        if (this.pools != null) {
            return this.pools;
        }
        this.pools = new ArrayList<MXPool>();
        try {
            final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
            for (MemoryPoolMXBean pool : pools) {
                this.pools.add(new MXPool(pool));
            }
        } catch (Throwable ignored) {
            logger.log(LogService.LOG_ERROR, "Could not retrieve MemoryPoolMXBeans, sampler will de-register.");
            unregisterService();
        }
        return this.pools;
    }

    /**
     * Replaces the base activate: it registers under ISampler with its class name as service PID,
     * then as an EventHandler on memorySpaceLogging, and builds no series up front. Any exception
     * is logged, and registration stops at the step that failed.
     */
    protected void activate(ComponentContext componentContext) {
        try {
            if (!ThreadMXBeanUtil.isManagementAvailable() && ManagementFactory.getMemoryPoolMXBeans() == null) {
                logger.log(LogService.LOG_ERROR, "MemoryPoolMxBeans unavailable, not registering sampler");
            } else {
                Dictionary<String, Object> samplerProps = new Hashtable<String, Object>();
                samplerProps.put(Constants.SERVICE_PID, getClass().getName());
                registry = componentContext.getBundleContext().registerService(ISampler.class.getName(), this, samplerProps);
                Dictionary<String, Object> props = new Hashtable<String, Object>();
                props.put(EventConstants.EVENT_TOPIC, "memorySpaceLogging");
                props.put("Service Name", getClass().getName());
                serviceRegistrationEventHandler = componentContext.getBundleContext().registerService(EventHandler.class.getName(), this, props);
                logger.log(LogService.LOG_INFO, "MemoryPoolMxBean Sampler active.");
            }
        } catch (Exception e) {
            logger.log(LogService.LOG_ERROR, "MemoryPoolMxBeans unavailable, not registering sampler", e);
        }
    }

    /**
     * Unregisters the event handler first, treating an already unregistered handler as harmless,
     * then removes the ISampler registration.
     */
    protected void deactivate(final ComponentContext componentContext) {
        try {
            if (serviceRegistrationEventHandler != null) {
                serviceRegistrationEventHandler.unregister();
            }
        } catch (IllegalStateException e) {
            /* no harm done */
        }
        unregisterService();
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case; a missing property or any other text
     * turns logging off.
     */
    public void handleEvent(Event event) {
        if (event.getTopic().equals("memorySpaceLogging")) {
            loggingActive = Boolean.valueOf((String) event.getProperty("mbean.memory"));
        }
    }

    protected void bindLogger(final LogService logger) {
        this.logger = logger;
    }

    /**
     * Clears the field only when the departing service is the one held, so a replacement that was
     * bound first is not lost.
     */
    protected void unbindLogger(final LogService service) {
        if (logger == service) {
            logger = null;
        }
    }

    protected void bindMetroService(final IMetroService metroService) {
        this.metroService = metroService;
    }

    /**
     * Same identity check as unbindLogger.
     */
    protected void unbindMetroService(final IMetroService service) {
        if (metroService == service) {
            metroService = null;
        }
    }

    protected void bindConfiguration(final IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Same identity check as unbindLogger.
     */
    protected void unbindConfiguration(final IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    /**
     * Pairs a pool bean with its three series names, built with the same prefix and trailing slash
     * that sample and startSeries pass to buildMemorySet, so poolId + "max" there equals maxName
     * here.
     */
    private class MXPool {
        private final MemoryPoolMXBean pool;
        private final String maxName;
        private final String allocName;
        private final String usedName;

        public MXPool(MemoryPoolMXBean pool) {
            this.pool = pool;
            this.maxName = "/com/valbevan/fusionreactor/apm/memory/pool/" + pool.getName() + "/max";
            this.allocName = "/com/valbevan/fusionreactor/apm/memory/pool/" + pool.getName() + "/allocated";
            this.usedName = "/com/valbevan/fusionreactor/apm/memory/pool/" + pool.getName() + "/used";
        }

        public MemoryPoolMXBean getPool() {
            return pool;
        }
    }
}
