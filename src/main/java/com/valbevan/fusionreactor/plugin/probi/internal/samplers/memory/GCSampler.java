/*
 * Turns each collector's cumulative JMX count and time into per-sample deltas and posts them to
 * the metric store, along with freed memory in MB. Activation builds one GCBean per collector,
 * registers this object as a sampler and as a gcLogging event handler, and reads the gc.logging
 * setting. Two pairs of per-name maps hold last-seen values. The store pair advances on every
 * sample, and the log pair advances only when a log line is written. isTime sets doLog on every
 * fifth call, and sample logs only while both doLog and loggingActive are true.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.memory;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.probi.IGarbageCollectionMemory;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.toolkit.JavaUtils;
import com.valbevan.fusionreactor.toolkit.thread.ThreadMXBeanUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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

/**
 * Samples garbage collector activity and periodically writes it to the log.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class GCSampler implements ISampler, EventHandler {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IGarbageCollectionMemory gcMemory;

	/**
	 * Last count and time per collector name, used to turn cumulative counters into deltas. A
	 * missing name counts as 0, so the first sample posts the whole total since JVM start.
	 */
	private final Map<String, Long> gcLastActivity;
	private final Map<String, Long> gcLastTime;
	/**
	 * Advanced only when a log line is written, so each logged delta covers the span since the
	 * previous log line, normally five samples.
	 */
	private final Map<String, Long> gcLastLogActivity;
	private final Map<String, Long> gcLastLogTime;
	/**
	 * Starts true and is overwritten from gc.logging at activation and on each gcLogging event.
	 */
	private boolean loggingActive;
	private boolean doLog;

	/**
	 * Previous cumulative freed-bytes reading from gcMemory. Freed memory per sample is the
	 * difference from this value.
	 */
	private long lastFreedMemory;
	/**
	 * Filled only during activation, and only when management is available. Otherwise it stays
	 * empty and sample posts no per-collector values.
	 */
	private List<GCBean> gcbeans;

	private int logCount;

	private ServiceRegistration serviceRegistry;
	private ServiceRegistration serviceRegistrationEventHandler;

	public GCSampler() {
		loggingActive = true;
		doLog = false;
		lastFreedMemory = 0;
		gcbeans = new ArrayList<GCSampler.GCBean>();
		logCount = 0;
		gcLastActivity = new HashMap<String, Long>();
		gcLastTime = new HashMap<String, Long>();
		gcLastLogActivity = new HashMap<String, Long>();
		gcLastLogTime = new HashMap<String, Long>();
	}

	/**
	 * Everything here is skipped when management is unavailable, leaving the sampler unregistered
	 * and gcbeans empty.
	 */
	protected void activate(ComponentContext context) {
		if (ThreadMXBeanUtil.isManagementAvailable()) {
			startSeries();

			/*
			 * Setup the logging and listen for event, we are only logging GC
			 * info so can set the topic to only be for GC
			 */
			Dictionary<String, Object> props = new Hashtable<String, Object>();
			props.put(EventConstants.EVENT_TOPIC, "gcLogging");
			props.put("Service Name", getClass().getName());
			serviceRegistrationEventHandler = context.getBundleContext().registerService(EventHandler.class.getName(), this, props);

			/*
			 * Register this as a sampler
			 */
			Dictionary<String, Object> samplerProps = new Hashtable<String, Object>();
			samplerProps.put(Constants.SERVICE_PID, getClass().getName());
			serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, samplerProps);

			loggingActive = configuration.getBooleanValue("gc.logging");
		}
	}

	/**
	 * The event handler is removed before the sampler. An IllegalStateException from a
	 * registration that is already unregistered is swallowed, so deactivation still reaches
	 * unregisterService.
	 */
	protected void deactivate(ComponentContext context) {
		try {
			if (serviceRegistrationEventHandler != null) {
				serviceRegistrationEventHandler.unregister();
			}
		} catch (IllegalStateException ilEx) {
		}
		unregisterService();

	}

	@Override
	public void unregisterService() {
		try {
			if (serviceRegistry != null) {
				serviceRegistry.unregister();
			}
		} catch (IllegalStateException ilEx) {
		}

	}

	/**
	 * Series ids use the same prefix plus name plus /activity or /time strings that GCBean builds,
	 * so values posted under the bean ids land on these series.
	 */
	private void startSeries() {

		for (final GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			NumericSeries activitySeries = new NumericSeries(
					"/com/valbevan/fusionreactor/apm/memory/gc/" + gc.getName() + "/activity", gc.getName() + " Activity (GC/sec)",
					gc.getName(), "GC collection count", "GC/sec", 60);

			activitySeries.enableNumericAggregators();
			activitySeries.setScaleMinimum(0);
			activitySeries.setScaleDynamic(false);

			NumericSeries time = new NumericSeries("/com/valbevan/fusionreactor/apm/memory/gc/" + gc.getName() + "/time",
					gc.getName() + " Time (ms)", gc.getName(), "Time spent in GC", "ms", 60);

			time.enableNumericAggregators();
			time.setScaleMinimum(0);
			time.setScaleDynamic(false);

			gcbeans.add(new GCBean(gc));
		}

		startGCFreedSeries();
	}

	/**
	 * Starts "GC Freed" timeseries for Java 7 and later
	 */
	private void startGCFreedSeries() {

		// Uses the same Java version check as the freed-memory branch of sample.
		if (JavaUtils.isPreJava7()) {
			return;
		}

		NumericSeries freedSeries = new NumericSeries("/com/valbevan/fusionreactor/apm/memory/gc/freed", "Freed Memory (MB)", "Freed",
				"Memory Freed", "MB", 60);
		freedSeries.enableNumericAggregators();
		freedSeries.setScaleMinimum(0);
		freedSeries.setScaleDynamic(false);

	}

	@Override
	public void sample(IMetricStore store, ILogger logger) throws Throwable {
		// Example: counts 10 then 14 on two samples post 10 then 4 on the activity id, and
		// collection times in ms are handled the same way.
		for (GCBean gcBean : gcbeans) {
			final GarbageCollectorMXBean gc = gcBean.getGc();

			long count = gc.getCollectionCount();
			long collectionTime = gc.getCollectionTime();

			// getCollectionCount and getCollectionTime return -1 when undefined. Using zero makes
			// every posted delta for that collector 0.
			if (count == -1) {
				// JDK does not support this
				count = 0;
			}
			if (collectionTime == -1) {
				collectionTime = 0;
			}

			String name = gc.getName();
			Long lastActivity = gcLastActivity.get(name);
			lastActivity = lastActivity == null ? 0 : lastActivity;

			Long lastTime = gcLastTime.get(name);
			lastTime = lastTime == null ? 0 : lastTime;

			store.post(gcBean.getCountId(), count - lastActivity);
			store.post(gcBean.getTimeId(), collectionTime - lastTime);

			gcLastActivity.put(name, count);
			gcLastTime.put(name, collectionTime);

			if (doLog()) {
				lastActivity = gcLastLogActivity.get(name);
				lastActivity = lastActivity == null ? 0 : lastActivity;

				lastTime = gcLastLogTime.get(name);
				lastTime = lastTime == null ? 0 : lastTime;

				// Spaces become hyphens in both key and text. For example, collector PS Scavenge
				// logs under gc-PS-Scavenge as PS-Scavenge followed by the count delta and the
				// time delta.
				logger.log("gc-" + gc.getName().replaceAll(" ", "-"), gc.getName().replaceAll(" ", "-") + ' '
						+ (count - lastActivity) + ' ' + (collectionTime - lastTime));

				gcLastLogActivity.put(name, count);
				gcLastLogTime.put(name, collectionTime);
			}
		}

		/*
		 * Get total free memory since last check
		 */
		if (!JavaUtils.isPreJava7()) {
			// A reading that did not rise posts 0 rather than a negative delta. Integer division
			// truncates, so a positive delta smaller than BYTES_TO_MEGS also posts 0.
			long freedMemory = gcMemory.getGCFreeMemory();
			long delta = freedMemory - lastFreedMemory;
			if (delta > 0) {
				store.post("/com/valbevan/fusionreactor/apm/memory/gc/freed", delta / MemorySampler.BYTES_TO_MEGS);
			} else {
				store.post("/com/valbevan/fusionreactor/apm/memory/gc/freed", 0L);
			}
			// Stored even when the delta was not positive, so the next delta is measured from the
			// latest reading.
			lastFreedMemory = freedMemory;
		}
	}

	private boolean doLog() {
		return doLog && loggingActive;
	}

	/**
	 * Always returns true, so sampling runs on every call. The counter sets doLog only on calls 5,
	 * 10, 15 and so on, giving one logging sample in five.
	 */
	@Override
	public boolean isTime(long now) {
		logCount++;
		/*
		 * Set should log to true every 5 times we are sampled.
		 */
		if (logCount == 5) {
			doLog = true;
			logCount = 0;
		} else {
			doLog = false;
		}
		return true;
	}

	/**
	 * EventHandler method that is called when the GC logging option changes.
	 */
	@Override
	public void handleEvent(Event event) {
		// The new value is reread from configuration rather than taken from the event.
		if ("gcLogging".equals(event.getTopic())) {
			loggingActive = configuration.getBooleanValue("gc.logging");
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * The field is cleared only if it still holds the instance being removed, so a replacement
	 * bound earlier is kept. The same applies to unbindGcMemory.
	 */
	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	protected void bindGcMemory(IGarbageCollectionMemory gcMemory) {
		this.gcMemory = gcMemory;
	}

	protected void unbindGcMemory(IGarbageCollectionMemory gcMemory) {
		if (this.gcMemory == gcMemory) {
			this.gcMemory = null;
		}
	}

	/**
	 * Pairs a collector MXBean with its store ids, computed once so sample does not rebuild the
	 * strings on every call.
	 */
	private class GCBean {

		private final GarbageCollectorMXBean gc;
		private final String timeId;
		private final String countId;

		public GCBean(GarbageCollectorMXBean gc) {
			this.gc = gc;
			this.timeId = "/com/valbevan/fusionreactor/apm/memory/gc/" + gc.getName() + "/time";
			this.countId = "/com/valbevan/fusionreactor/apm/memory/gc/" + gc.getName() + "/activity";
		}

		public GarbageCollectorMXBean getGc() {
			return gc;
		}

		public String getTimeId() {
			return timeId;
		}

		public String getCountId() {
			return countId;
		}

	}

}
