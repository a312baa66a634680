// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.plugin.toolkit.utils;

import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;

import java.util.List;

import javax.management.MalformedObjectNameException;

/**
 * Finds the servers whose MBeans the samplers read.
 */
public final class GeneralUtils {

    private GeneralUtils() {
    }

    /**
     * @return the JMX domain that holds Vert.x's name=vertx.* metric MBeans, or null
     */
    public static String findVertx(IJMXService jmx) {
        List<JMXResult> results = query(jmx, "*:name=vertx.*");
        if (results.isEmpty()) {
            return null;
        }
        String name = results.get(0).getObjectName();
        return name.substring(0, name.indexOf(':'));
    }

    /**
     * @return whether Cassandra's MBeans are registered
     */
    public static boolean findCassandra(IJMXService jmx) {
        return !query(jmx, "org.apache.cassandra.db:type=StorageService").isEmpty();
    }

    private static List<JMXResult> query(IJMXService jmx, String query) {
        try {
            return jmx.queryJMX(query, null);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
