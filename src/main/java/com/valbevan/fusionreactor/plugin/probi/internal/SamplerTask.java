package com.valbevan.fusionreactor.plugin.probi.internal;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.toolkit.thread.ITimerTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of the sampler task. Used to sample all available {@link ISampler} instances.
 */
class SamplerTask implements ITimerTask {

	private final ProbiLogger probiLogger;
	private final List<ISampler> samplers;
	private final AggregatePackage aggregate = new AggregatePackage();
	private final ISampler.ILogger samplerLogger;
	private final MetricStore metricStore;

	/**
	 * Create a new instance.
	 * @param probiLogger the probi logger to use
	 * @param samplers the samplers to sample
	 * @param samplerLogger the sampler logger to use
	 * @param metricStore the metric store to use
	 */
	SamplerTask(ProbiLogger probiLogger, List<ISampler> samplers, ISampler.ILogger samplerLogger, MetricStore metricStore) {
		this.probiLogger = probiLogger;
		this.samplers = samplers;
		this.samplerLogger = samplerLogger;
		this.metricStore = metricStore;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Runs every sampler whose time has come; a sampler that throws is unregistered.
	 */
	@Override
	public void run(long now) throws Exception {
		probiLogger.debug("Using timestamp: " + now);
		// Set before any sampler runs, so every value posted in this run carries the same
		// timestamp.
		metricStore.setTimestamp(now);

		// Iterates over a copy, because a failing sampler's unregisterService can remove it from
		// samplers mid-loop, and binds may arrive from other threads.
		final List<ISampler> samples = new ArrayList<ISampler>(samplers);
		for (ISampler sampler : samples) {
			probiLogger.debug("Sampling: " + sampler.getClass().getName());
			if (sampler.isTime(now)) {
				try {
					sampler.sample(metricStore, samplerLogger);
				} catch (Throwable t) {
					this.probiLogger.error("The sampler " + sampler.getClass().getName() + " has thrown " + t.toString(), t);
					this.probiLogger.error("The sampler will now be unregistered. To prevent further errors.");
					// Unregister failures are only logged, so the loop goes on to the next
					// sampler.
					try {
						sampler.unregisterService();
					} catch (Exception e) {
						probiLogger.error("Exception while attempting to unregister sampler.", e);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This records the duration of the sampling run in the aggregate.
	 */
	@Override
	public long callback(long duration, long next) throws Exception {
		// Adds this run's duration to the aggregate read by getAggregateInformation. next is
		// returned unchanged.
		AggregatePackage aggregate = getAggregate();
		if (aggregate != null) {
			aggregate.update(duration);
		}
		return next;
	}

	/**
	 * Retrieve the aggregate package.
	 *
	 * @return the aggregate for times taken for samplers to execute.
	 */
	public AggregatePackage getAggregate() {
		return aggregate;
	}

}
