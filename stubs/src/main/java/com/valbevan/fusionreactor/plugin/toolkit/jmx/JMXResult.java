// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One MBean found by a query, and the attributes read from it.
 */
public class JMXResult {

    private final String objectName;
    private final Map<String, Object> attributes;

    public JMXResult(String objectName, Map<String, Object> attributes) {
        this.objectName = objectName;
        this.attributes = attributes;
    }

    /**
     * @return the object name as registered, keys in their order
     */
    public String getObjectName() {
        return objectName;
    }

    /**
     * @return the attribute's value, or null when absent
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * @return group 1 of the pattern matched on the object name, or null when it does not match
     */
    public String cutObjectName(Pattern pattern) {
        Matcher matcher = pattern.matcher(objectName);
        return matcher.matches() ? matcher.group(1) : null;
    }
}
