package com.valbevan.fusionreactor.plugin.probi;

/**
 * Samplers are found as OSGi services. Each timer run calls sample only on samplers whose isTime
 * returns true. A sampler whose sample throws is unregistered and no longer sampled.
 */
public interface ISampler {

	/**
	 * This interface describes the structure of the <code>ILogger</code> that is
	 * responsible for the logging of the samplers.
	 */
	public interface ILogger {
		/**
		 * Use this method to log a value to the {@link com.valbevan.fusionreactor.capi.log.IFusionLoggerService}
		 *
		 * @param fileName name of the file to log to
		 * @param message the message to write
		 */
		void log(String fileName, String message);
	}

	/**
	 * This interface describes the structure of the <code>IMetricStore</code>
	 * that is responsible for the storing of the samplers data.
	 *
	 */
	public interface IMetricStore {

		/**
		 * Post the supplied metric against the given series id.
		 *
		 * @param series the name of the series to post to
		 * @param value the number to post
		 */
		public abstract void post(String series, Number value);
	}

	/**
	 * One second in milliseconds, typed long so arithmetic with it stays in long.
	 */
	public final static long MILLS_IN_SECOND = 1_000L;

	/**
	 * This is the method that will be called when a sample is being conducted.
	 *
	 * @param store for storing the sample data
	 * @param logger the write to disk logger
	 * @throws Throwable
	 */
	public abstract void sample(IMetricStore store, ILogger logger) throws Throwable;

	/**
	 * This method is used for determining whether or not the <code>sample()</code>
	 * method should be called.
	 * <p>
	 * This allows for different samplers to execute at different times through out
	 * the lifetime of the plugin.
	 *
	 * @param currentTime the system time of the server
	 * @return true if the sampler is to be executed else it will be skipped.
	 */
	public abstract boolean isTime(long currentTime);

	/**
	 * If this method is called then the sampler will no longer be used in the
	 * sampling process.
	 *
	 */
	public abstract void unregisterService();
}
