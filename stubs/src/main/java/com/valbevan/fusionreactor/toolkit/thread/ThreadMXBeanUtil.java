// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.toolkit.thread;

import java.lang.management.ManagementFactory;

/**
 * Whether the JVM's management beans can be used.
 */
public final class ThreadMXBeanUtil {

    private ThreadMXBeanUtil() {
    }

    public static boolean isManagementAvailable() {
        try {
            return ManagementFactory.getThreadMXBean() != null;
        } catch (Throwable t) {
            return false;
        }
    }
}
