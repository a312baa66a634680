// Stand-in for the host agent (the host agent cannot be had): a small working replacement of
// its JMX service, over the platform MBeanServer.
package com.valbevan.host;

import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class JmxService implements IJMXService {

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Override
    public List<JMXResult> queryJMX(String objectQuery, Object filter, String... attributeNames) throws MalformedObjectNameException {
        List<JMXResult> results = new ArrayList<>();
        QueryExp query = filter instanceof QueryExp ? (QueryExp) filter : null;
        for (ObjectName name : server.queryNames(new ObjectName(objectQuery), query)) {
            Map<String, Object> attributes = new HashMap<>();
            if (attributeNames != null && attributeNames.length > 0) {
                try {
                    for (Attribute a : server.getAttributes(name, attributeNames).asList()) {
                        attributes.put(a.getName(), a.getValue());
                    }
                } catch (JMException e) {
                    // gone since the query: no attributes
                }
            }
            results.add(new JMXResult(name.toString(), attributes));
        }
        return results;
    }

    @Override
    public Object getAttribute(String objectName, String attribute) {
        try {
            return server.getAttribute(new ObjectName(objectName), attribute);
        } catch (JMException e) {
            return null;
        }
    }
}
