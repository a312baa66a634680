/*
 * Counts JVM threads by Thread.State and posts one count each for BLOCKED, RUNNABLE, WAITING and
 * TIMED_WAITING, optionally logging a one-line summary. When thread management is available,
 * activation creates the four series with day and week aggregators and reads two configuration
 * flags. It then registers this object as an event handler on the "threadInterval" topic and as an
 * ISampler. Each event rereads the flags, so the enable and logging switches take effect without
 * reactivation. isTime lets one call in five through, and none while disabled.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.cpu;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.toolkit.thread.ThreadMXBeanUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This sampler monitors the amount of thread in various states
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ThreadStatusSampler implements ISampler, EventHandler {

    /**
     * The flag is static, so every instance shares it, and the latest setInterval call from any
     * instance decides whether all of them sample.
     */
    private static boolean active = true;

    private static final int ONE_HOURS_AT_5_SEC = 720; //  throw away samples older than 1 hour @5 secs

    /**
     * Counts isTime calls since the last true result; it stays between 0 and 4 between calls.
     */
    private int count = 0;

    private boolean logActive;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    private ServiceRegistration serviceRegistry;

    private ServiceRegistration serviceRegistrationEventHandler;

    /**
     * setupSeries fills this for the four sampled states only; NEW and TERMINATED get no entry.
     */
    private Map<Thread.State, String> seriesIdCache = new HashMap<Thread.State, String>();

    protected void activate(ComponentContext context) {
        if (ThreadMXBeanUtil.isManagementAvailable()) {
            startSeries();
            // This needs the configuration already bound, and it runs before registration so the
            // flags are set before the first sample.
            setInterval();

            Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put(EventConstants.EVENT_TOPIC, "threadInterval");
            props.put("Service Name", this.getClass().getName());
            serviceRegistrationEventHandler = context.getBundleContext().registerService(EventHandler.class.getName(), this, props);

            Dictionary<String, Object> samplerProps = new Hashtable<String, Object>();
            samplerProps.put("service.pid", this.getClass().getName());
            serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, samplerProps);
        }
    }

    protected void deactivate(@SuppressWarnings("unused") ComponentContext context) {
        try {
            // This is null when activation skipped registration; an IllegalStateException means it
            // was already removed.
            if (serviceRegistrationEventHandler != null) {
                serviceRegistrationEventHandler.unregister();
            }
        } catch (IllegalStateException ise) {
            // ignore
        }
        unregisterService();
    }

    public void unregisterService() {
        try {
            if (serviceRegistry != null) {
                serviceRegistry.unregister();
            }
        } catch (IllegalStateException ise) {
            // ignore
        }
    }

    private void startSeries() {
        setupSeries(Thread.State.BLOCKED);
        setupSeries(Thread.State.RUNNABLE);
        setupSeries(Thread.State.WAITING);
        setupSeries(Thread.State.TIMED_WAITING);
    }

    /**
     * Create a series for a {@link Thread.State}.
     *
     * @param state the thread state to create the series for.
     */
    private void setupSeries(Thread.State state) {
        String id = "/com/valbevan/fusionreactor/apm/cpu/thread/status/" + state;
        NumericSeries numericSeries = new NumericSeries(id, "Thread State - " + state, state.toString(), "Number of threads in the '" + state + "' state.", "#", ONE_HOURS_AT_5_SEC);
        // The day level has 24*60 = 1440 slots labelled "1m" and the week level has 7*24 = 168
        // slots labelled "1h". The week level is built from oneDay rather than directly from the
        // raw series.
        SeriesAggregator oneDay = new SeriesAggregator("1 Day", "1m", 24 * 60, 60, numericSeries, numericSeries);
        SeriesAggregator oneWeek = new SeriesAggregator("1 Week", "1h", 7 * 24, 60 * 60, oneDay, numericSeries);
        numericSeries.addAggregator(oneDay);
        numericSeries.addAggregator(oneWeek);
        // Records the id that sample posts to for this state.
        seriesIdCache.put(state, id);
    }

    @Override
    public void sample(IMetricStore store, ILogger logger) throws Throwable {
        StringBuilder logString;
        if (logActive) {
            logString = new StringBuilder();
        } else {
            // A null builder stands for "logging off" for the rest of the method.
            logString = null;
        }
        Map<Thread.State, Long> states = buildMap();
        // Thread info is fetched after the id list, so a thread that ends in between gives a null
        // entry, which the loop skips.
        ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().getThreadInfo(ManagementFactory.getThreadMXBean().getAllThreadIds());
        for (ThreadInfo threadInfo : threadInfos) {
            if (threadInfo != null) {
                Thread.State state = threadInfo.getThreadState();
                Long num = states.get(state);
                if (num != null) {
                    states.put(state, num + 1L);
                }
            }
        }

        for (Map.Entry<Thread.State, Long> entry : states.entrySet()) {
            // NEW and TERMINATED are counted but not posted, since they have no series id.
            if (!entry.getKey().equals(Thread.State.NEW) && !entry.getKey().equals(Thread.State.TERMINATED)) {
                store.post(seriesIdCache.get(entry.getKey()), entry.getValue());
            }

            if (logString != null) {
                // Values are appended in buildMap's insertion order, from NEW through TERMINATED.
                logString.append(entry.getValue()).append(' ');
            }
        }

        if (logString != null) {
            // The line ends with the array length, which includes null entries. For example, "0 2
            // 10 5 7 0 25" has counts summing to 24 because one thread ended mid-scan.
            logString.append(threadInfos.length);
            logger.log("thread-state", logString.toString());
        }
    }

    /**
     * This just builds a map that has the thread state names mapped to a 0. Used as the bases of the maps.
     *
     * @return a map that maps all the thread states to 0.
     */
    private Map<Thread.State, Long> buildMap() {
        // The LinkedHashMap keeps insertion order, which fixes the order of values in the log
        // line.
        Map<Thread.State, Long> map = new LinkedHashMap<Thread.State, Long>();
        map.put(Thread.State.NEW, 0L);
        map.put(Thread.State.BLOCKED, 0L);
        map.put(Thread.State.RUNNABLE, 0L);
        map.put(Thread.State.WAITING, 0L);
        map.put(Thread.State.TIMED_WAITING, 0L);
        map.put(Thread.State.TERMINATED, 0L);
        return map;
    }

    @Override
    public boolean isTime(@SuppressWarnings("unused") long now) {
        if (!active) {
            // While disabled, count does not advance, so the five-call cycle resumes where it
            // stopped once re-enabled.
            return false;
        }
        count++;
        // Example: calls one to four return false, and the fifth returns true and resets count to
        // 0.
        if (this.count == 5) {
            this.count = 0;
            return true;
        }
        return false;
    }

    @Override
    public void handleEvent(@SuppressWarnings("unused") Event event) {
        setInterval();
    }

    private void setInterval() {
        active = configuration.getBooleanValue("thread.state.sampler.enabled");
        logActive = configuration.getBooleanValue("thread.state.logging");
    }

    protected void bindConfiguration(IConfiguration sc) {
        configuration = sc;
    }

    protected void unbindConfiguration(IConfiguration sc) {
        // The field is cleared only if the departing configuration is the bound one.
        if (configuration == sc) configuration = null;
    }
}
