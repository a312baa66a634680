package com.valbevan.fusionreactor.plugin.probi.internal.samplers.jmx;

import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;

import java.util.Collection;

import javax.management.MalformedObjectNameException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * General implementation of a sampler that uses JMX.
 * <p>
 * This implementation is abstract and requires some manual work to use.
 * <p>
 * Most JMX based samplers should extend this class as it contains the basic methods required to hook into the JMX
 * service.
 */
public abstract class GenericJMXSampler implements ISampler {

    protected ComponentContext component;
    protected ServiceRegistration<?> serviceRegistry;

    @Activate
    @SuppressWarnings("unused")
    protected void activate(ComponentContext component) {
        // The context is stored first so it is already set while startSeries runs.
        this.component = component;
        try {
            this.startSeries();
            serviceRegistry = component.getBundleContext().registerService(ISampler.class.getName(), this, null);
        } catch (Exception e) {
            log(LogService.LOG_INFO, "Error starting probe: " + getClass().getName() + ". " + "Sampler will not be registered.");
            // The info level gets only the short notice. The stack trace goes to debug.
            log(LogService.LOG_DEBUG, "Error starting probe: " + getClass().getName(), e);
        }
    }

    /**
     * Because this method exists, configuration changes reach it without the component being
     * deactivated and reactivated.
     */
    @Modified
    @SuppressWarnings("unused")
    protected void modified(ComponentContext component) {
        // do nothing
    }

    @Deactivate
    @SuppressWarnings("unused")
    protected void deactivate(ComponentContext component) {
        // The context is cleared before unregistering.
        this.component = null;
        unregisterService();
    }

    @Override
    public void unregisterService() {
        try {
            if (serviceRegistry != null)
                serviceRegistry.unregister();
        } catch (IllegalStateException ise) {
            // ignore
        }
    }

    @Override
    public boolean isTime(@SuppressWarnings("unused") long now) {
        // By default a sample is taken on every tick. Subclasses can override this.
        return true;
    }

    protected abstract LogService getLogger();

    protected abstract IJMXService getJMXService();

    protected abstract void startSeries() throws Exception;

    /**
     * Log a message. Passes the message on to a configured {@link LogService}.
     *
     * @param level   the log level
     * @param message the message
     */
    private void log(int level, String message) {
        log(level, message, null);
    }

    /**
     * Log a message. Passes the message on to a configured {@link LogService}.
     *
     * @param level   the log level to used
     * @param message the message
     * @param t       the throwable
     */
    private void log(int level, String message, Throwable t) {
        LogService logger = getLogger();
        // Messages are dropped while no LogService is available.
        if (logger == null) return;

        if (t == null) {
            logger.log(level, message);
        } else {
            logger.log(level, message, t);
        }
    }

    /**
     * This will replace any "." or "\" with "/" characters in a string
     *
     * @param objectName the string to replace the characters in
     * @return the string, safe for the metrics event.
     */
    protected String makeSafe(String objectName) {
        // Example: "java.lang:type=Memory" becomes "java/lang:type=Memory". Backslashes are
        // replaced with "/" as well.
        return objectName.replaceAll("\\.|\\\\", "/");
    }

    /**
     * Gets the values for the passed jmx query
     *
     * @param objectQuery    the query
     * @param attributeNames the names of the attributes to fetch
     * @return a collection of results
     * @throws MalformedObjectNameException if the query is not valid
     */
    protected Collection<JMXResult> getValues(String objectQuery, String... attributeNames) throws MalformedObjectNameException {
        return getJMXService().queryJMX(objectQuery, null, attributeNames);
    }

}
