// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.osgi;

import java.util.List;

/**
 * Session counts of one source, as of its last capture.
 */
public interface ISessionTrackerProvider {

    long getTotalCount();

    long getRejected();

    long getDestroyed();

    long getCreated();

    long getActive();

    long getTotalCount(String appName);

    long getRejected(String appName);

    long getDestroyed(String appName);

    long getCreated(String appName);

    long getActive(String appName);

    List<String> getApplicationNames();

    void capture() throws Throwable;
}
