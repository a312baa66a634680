package com.valbevan.fusionreactor.plugin.probi.internal;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The <code>MetricStore</code> is responsible for the storing of the numerical 
 * data that is gathered by a samplers. This allows for minimum coupling between 
 * the real storable class and the actual samplers.
 * <p>
 * The <code>MetricStore</code> uses the {@link IMetro} service to store the 
 * supplied data.
 * <p>
 * The consumer of the up-stream data should NOT known whether the incoming 
 * value is from a gauge or monotonic counter. 
 *
 */
public class MetricStore implements ISampler.IMetricStore {
	
	// The Metro service.
	private final IMetro service;
	
	// Simple wrapper for the logger.
	private final ProbiLogger probiLogger;
	
	// The timestamp to be used against stored data.
	private long timestamp;
	
	/**
	 * Debug is on whenever the frprobidebug system property is set. Even then, only series whose
	 * ids appear in that comma-separated list are echoed to the log.
	 */
	private final boolean debug;
	private final Set<String> debugIds;
	
	
	/**
	 * The <code>MetricStore</code> is responsible for the storing of the 
	 * numerical data that is gathered by a samplers. This allows for minimum
	 * coupling between the real storable class and the actual samplers.
	 * <p>
	 * The <code>MetricStore</code> uses the {@link IMetro} service to store the 
	 * supplied data.
	 * <p>
	 * The consumer of the up-stream data should NOT known whether the incoming 
	 * value is from a gauge or monotonic counter. 
	 * <p>
	 * Every posted value uses the timestamp last set with
	 * {@link #setTimestamp(long)}; nothing is posted until one has been set.
	 *
	 * @param service the {@link IMetro} service for storing the data
	 * @param probiLogger the logger for logging debugging commands
	 */
	public MetricStore(IMetro service, ProbiLogger probiLogger) {
		this.service = service;
		this.probiLogger = probiLogger;
		// -1010 means no timestamp has been set, and post drops values until setTimestamp replaces
		// it. A timestamp set to exactly -1010 is therefore treated as unset too.
		timestamp = -1010;
		
		String probiDebug = System.getProperty("frprobidebug");
		if(probiDebug != null) {
			// Ids are matched exactly, spaces included: "a, b" enables series "a" and " b",
			// not "b".
			debugIds = new HashSet<String>(Arrays.asList(probiDebug.split(",")));
			debug = true;
			probiLogger.debug("Check \"probi-debug.log\" for details.");
			probiLogger.info("Probes started in debug for id: "+Arrays.toString(debugIds.toArray(new String[debugIds.size()])));
		}else {
			debug = false;
			debugIds = Collections.emptySet();
		}
	}

	/**
	 * Set the time stamp to be used with post values.
	 * @param timestamp the time stamp to use
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Post supplied metric value against the named series.
	 * 
	 * @param series the name of the series to use
	 * @param value the number to post
	 */
	@Override
	public void post(String series, Number value) {
		if(service == null || timestamp == -1010) {return;} // Service not available or a housekeeping error.
		if(debug && debugIds.contains(series)) {
			// %f prints six decimals, so a value of 2 is logged as 2.000000.
			probiLogger.info(String.format("DEBUG: %s %f",series,value.doubleValue()));
		}
		// Every value posted in one sampling run carries the same timestamp, set by SamplerTask
		// before the samplers run.
		service.post(series, new NumericMetric(value, timestamp));
	}
}
