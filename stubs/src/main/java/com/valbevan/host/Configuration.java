// Stand-in for the host agent (the host agent cannot be had): a small working replacement of
// its configuration: values from a properties file, and the watch that posts an event on the
// topic of each IConfigurationEvent service whose keys hold a changed key.
package com.valbevan.host;

import com.valbevan.fusionreactor.config.events.IConfigurationEvent;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class Configuration implements IConfiguration {

    private final Properties values;
    private final Launcher host;

    public Configuration(Properties values, Launcher host) {
        this.values = values;
        this.host = host;
    }

    @Override
    public long getLongValue(String key) {
        String v = values.getProperty(key);
        return v == null ? 0 : Long.parseLong(v.trim());
    }

    @Override
    public boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    @Override
    public boolean getBooleanValue(String key, boolean defaultValue) {
        String v = values.getProperty(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    /**
     * Changes a value; when it changed, posts the watch events.
     */
    public void set(String key, String value, BundleContext context) throws InvalidSyntaxException {
        Object old = values.setProperty(key, value);
        if (value.equals(old)) {
            return;
        }
        ServiceReference<?>[] refs = context.getServiceReferences(IConfigurationEvent.class.getName(), null);
        if (refs == null) {
            return;
        }
        for (ServiceReference<?> ref : refs) {
            IConfigurationEvent watch = (IConfigurationEvent) context.getService(ref);
            List<String> keys = watch == null ? null : watch.buildWatcherKeys();
            if (keys != null && keys.contains(key)) {
                Map<String, Object> props = new HashMap<>();
                for (String k : keys) {
                    String v = values.getProperty(k);
                    if (v != null) {
                        props.put(k, v);
                    }
                }
                host.sendEvent(watch.getEventTopic(), props);
            }
            context.ungetService(ref);
        }
    }
}
