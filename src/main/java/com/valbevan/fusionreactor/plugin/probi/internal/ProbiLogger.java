package com.valbevan.fusionreactor.plugin.probi.internal;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.util.logging.Level;

/**
 * This is a simple logger for dealing with logging messages about the internal state of probi bundle.
 */
public class ProbiLogger {
	/**
	 * Every message goes to the fr-probi log of the fusion logger service.
	 */
	private static final String NAME = "fr-probi";
	private final IFusionLoggerService logger;
	/**
	 * Boolean.getBoolean reads a system property. Setting fr.probi.test.logging=true also echoes
	 * messages and stack traces to standard out.
	 */
	private boolean testLogging = Boolean.getBoolean("fr.probi.test.logging");

	/**
	 * Create an instance of the logger wrapper.
	 *
	 * @param loggerService the logger to use, may be null.
	 */
	public ProbiLogger(IFusionLoggerService loggerService) {
		this.logger = loggerService;
	}

	/**
	 * Log message at log level {@link Level#INFO}
	 *
	 * @param message the message to log.
	 */
	public void log(String message) {
		log(Level.INFO, message, null);
	}

	/**
	 * Log message at log level {@link Level#INFO}
	 *
	 * @param message the message to log.
	 */
	public void info(String message) {
		log(message);
	}

	/**
	 * Log message at log level {@link Level#INFO}
	 *
	 * @param message the message to log.
	 * @param t the throwable to log
	 */
	public void log(String message, Throwable t) {
		log(Level.INFO, message, t);
	}

	/**
	 * Log message at log level {@link Level#FINEST}
	 *
	 * @param message the message to log.
	 */
	public void debug(String message) {
		log(Level.FINEST, message, null);
	}

	/**
	 * Log message at log level {@link Level#FINEST}
	 *
	 * @param message the message to log.
	 * @param t the throwable to log
	 */
	public void debug(String message, Throwable t) {
		log(Level.FINEST, message, t);
	}

	/**
	 * Log message at log level {@link Level#SEVERE}
	 *
	 * @param message the message to log.
	 */
	public void error(String message) {
		error(message, null);
	}

	/**
	 * Log message at log level {@link Level#SEVERE}
	 *
	 * @param message the message to log.
	 * @param t the throwable to log
	 */
	public void error(String message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	/**
	 * Log message at log level {@link Level#WARNING}
	 *
	 * @param message the message to log.
	 */
	public void warn(String message) {
		log(Level.WARNING, message, null);
	}

	/**
	 * Log message at log level {@link Level#WARNING}
	 *
	 * @param message the message to log.
	 * @param t the throwable to log
	 */
	public void warn(String message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	/**
	 * Log message at the given log level.
	 *
	 * @param level the level to log at
	 * @param message the message to log.
	 * @param t the throwable to log
	 */
	public void log(Level level, String message, Throwable t) {
		// With a null logger service, messages are dropped unless test logging is on.
		if (logger != null) {
			logger.log(NAME, level, message, t);
		}
		if (testLogging) {
			System.out.println(message);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}
}
