// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.capi.log;

import java.util.logging.Level;

/**
 * The host's log files.
 */
public interface IFusionLoggerService {

    /**
     * Logs a message at a level to the named log.
     */
    void log(String logName, Level level, String message, Throwable t);

    /**
     * Appends the message as a line to the named log.
     */
    void log(String fileName, String message);
}
