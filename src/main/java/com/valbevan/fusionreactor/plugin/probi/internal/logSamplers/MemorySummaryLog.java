/*
 * Builds one line for the "memorysummary" log from the JVM memory management bean: heap usage,
 * non-heap usage and the count of objects pending finalization, joined by single spaces.
 * Activation registers the component as an ISampler service, and deactivation withdraws it. The
 * caller polls isTime and calls sample when it returns true. Sampling is skipped while the
 * "mbean.memory" setting is false; that setting defaults to true.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.logSamplers;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Provides sample information to log to the memorysummary.log
 *
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class MemorySummaryLog implements ISampler {

    private static final long sampleRate = 5000;
    private int count = 0;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IConfiguration configuration;

    private ServiceRegistration serviceRegistry;

    protected void activate( ComponentContext context ) {
        // Registration happens whatever the configuration says, because sample checks the setting
        // itself on every call.
        serviceRegistry = context.getBundleContext().registerService( ISampler.class.getName(), this, null );
    }

    protected void deactivate( ComponentContext context ) {
        unregisterService();
    }

    /**
     * unregister throws IllegalStateException once the registration is already gone. That
     * exception is swallowed, so repeated or late calls do nothing.
     */
    public void unregisterService() {
        try {
            if ( serviceRegistry != null ) {
                serviceRegistry.unregister();
            }
        } catch ( IllegalStateException e ) {
            // this is already shutdown
        }
    }

    @Override
    public void sample( final IMetricStore metricStore, final ISampler.ILogger logger ) throws Exception {
        // The setting is read on every call, so a change takes effect on the next sample without
        // registering again.
        if ( configuration.getBooleanValue( "mbean.memory", true ) ) {
            try {
                MemoryUsage heapMemoryUsage = getHeapMemoryUsage();
                MemoryUsage nonHeapMemoryUsage = getNonHeapMemoryUsage();
                int objectPendingFinalizationCount = getObjectPendingFinalizationCount();
                final String logString = logMemoryUsage( heapMemoryUsage ) + ' '
                        +
                        logMemoryUsage( nonHeapMemoryUsage ) + ' '
                        +
                        objectPendingFinalizationCount;
                logger.log( "memorysummary", logString );
            }
            catch ( Exception e ) {
                // A failure while reading the bean or building the line is printed and swallowed.
                // No line is logged for that sample, and the caller sees no exception.
                e.printStackTrace();
            }
        }
    }

    private MemoryUsage getHeapMemoryUsage() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        return memoryMXBean.getHeapMemoryUsage();
    }

    private MemoryUsage getNonHeapMemoryUsage() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        return memoryMXBean.getNonHeapMemoryUsage();
    }

    private int getObjectPendingFinalizationCount() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        return memoryMXBean.getObjectPendingFinalizationCount();
    }

    /**
     * Writes five fields: percentage used, used, committed, initial and maximum. For example, used
     * 50, committed 80, init 40 and max 200 give "25 50 80 40 200".
     */
    private String logMemoryUsage( MemoryUsage usage ) {
        if ( usage == null ) {
            return "0 -1 -1 -1 -1";
        }
        final long max = usage.getMax();
        // A max of -1 means the limit is undefined, so both the percentage field and the max field
        // are written as -1.
        if ( max == - 1 ) {
            return String.format( "-1 %d %d %d -1", usage.getUsed(), usage.getCommitted(), usage.getInit() );
        }
        else {
            // Integer division truncates the percentage, so 199 used of a max of 200 logs 99.
            final short perc = (short) ( usage.getUsed() * 100 / usage.getMax() );
            return perc + " " + usage.getUsed() + " " + usage.getCommitted() + " " + usage.getInit() + " " + usage.getMax();
        }
    }

    @Override
    public boolean isTime( final long now ) {
        // The first four calls return false and the fifth returns true and resets the counter, so
        // sampling runs on every fifth call.
        count++;
        if ( count == 5 ) {
            count = 0;
            return true;
        }
        return false;
    }

    protected void bindConfiguration( IConfiguration configuration ) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration( IConfiguration configuration ) {
        // The field is cleared only when the departing service is the one held, so a replacement
        // that was bound first is not lost.
        if ( this.configuration == configuration ) {
            this.configuration = null;
        }
    }
}
