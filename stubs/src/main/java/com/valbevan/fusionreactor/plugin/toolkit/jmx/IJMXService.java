// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import java.util.List;

import javax.management.MalformedObjectNameException;

/**
 * The host's access to the platform MBeanServer.
 */
public interface IJMXService {

    /**
     * @param objectQuery an ObjectName pattern
     * @param filter a javax.management.QueryExp that the names must also pass, or anything else
     *        (null, a String) for none
     * @return one result per matching MBean, holding those of the named attributes it has; never
     *         null
     */
    List<JMXResult> queryJMX(String objectQuery, Object filter, String... attributeNames) throws MalformedObjectNameException;

    /**
     * @return the attribute's value, or null when the MBean or the attribute is absent
     */
    Object getAttribute(String objectName, String attribute);
}
