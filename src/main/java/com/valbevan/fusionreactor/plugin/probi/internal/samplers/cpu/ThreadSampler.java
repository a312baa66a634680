/*
 * Posts the JVM's live thread count on every scheduler pass. It registers as an ISampler only when
 * ThreadMXBeanUtil reports that management is available. Without it, no series is defined and
 * sample is never called.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.cpu;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.toolkit.thread.ThreadMXBeanUtil;

import java.lang.management.ManagementFactory;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * This sampler monitors the number of threads
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ThreadSampler implements ISampler {

    private ServiceRegistration serviceRegistry;

    protected void activate(ComponentContext context) {
        if (ThreadMXBeanUtil.isManagementAvailable()) {
            startSeries();
            Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put("service.pid", this.getClass().getName());
            serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, props);
        }
    }

    protected void deactivate(@SuppressWarnings("unused") ComponentContext context) {
        unregisterService();
    }

    private void startSeries() {
        // This id must equal the one posted in sample; the unit is blank because the value is a
        // plain count.
        NumericSeries threadCount = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/thread/activity", "Threads - Running", "Threads", "Tracks the number of threads running in the JVM", "", 60);
        threadCount.enableNumericAggregators();
        threadCount.setScaleMinimum(0);
        threadCount.setScaleDynamic(false);
    }

    public void unregisterService() {
        try {
            // This is null when activation skipped registration. An IllegalStateException means
            // the registration was already removed, and it is ignored.
            if (serviceRegistry != null) {
                serviceRegistry.unregister();
            }
        } catch (IllegalStateException ise) {
            // ignore
        }
    }

    @Override
    public void sample(IMetricStore store, @SuppressWarnings("unused") ILogger logger) throws Throwable {
        // getThreadCount is the current number of live threads, daemon and non-daemon together.
        store.post("/com/valbevan/fusionreactor/apm/cpu/thread/activity", ManagementFactory.getThreadMXBean().getThreadCount());
    }

    @Override
    public boolean isTime(@SuppressWarnings("unused") long now) {
        // There is no throttling: every call yields a sample, so the sampling rate is whatever
        // rate the caller uses.
        return true;
    }
}
