package com.valbevan.fusionreactor.plugin.probi.internal;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

/**
 * Implementation of {@link ISampler.ILogger}
 */
public class SamplerLogger implements ISampler.ILogger {
	private final IFusionLoggerService logger;
	private final String logString;

	/**
	 * Create a new {@code SamplerLogger} instance.
	 *
	 * @param logger the main logger to use
	 * @param logString a string to prepend to the message when writing to disk
	 */
	public SamplerLogger(IFusionLoggerService logger, String logString) {
		this.logger = logger;
		this.logString = logString;
	}

	@Override
	public void log(String fileName, String message) {
		// Each line is the current millisecond time followed by logString. For example, 1000 and "
		// 4 12345 " give "1000 4 12345 " before the message.
		String prefix = System.currentTimeMillis() + logString;

		// Calls with no file name, no logger or no message write nothing and raise no error.
		if (fileName != null && logger != null) {
			if (message != null) {
				logger.log(fileName, prefix + message);
			}
		}
	}
}
