/*
 * Reads JVM class-loading counts from the ClassLoadingMXBean on every sample and posts three
 * values: the number of classes currently loaded, and per-sample deltas of the cumulative loaded
 * and unloaded totals. Activation defines the three series and registers the sampler as an
 * ISampler only when ThreadMXBeanUtil reports that management is available. Deactivation
 * unregisters it. The previous cumulative totals persist between calls so that each sample can
 * post a difference. Every fifth sample writes the accumulated sums to the logger and then resets
 * them.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.mx;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.toolkit.thread.ThreadMXBeanUtil;

import java.lang.management.ManagementFactory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * This sampler pulls out stats on the classes loaded. Specifically:
 * <ul>
 * <li>Number of classes loaded since the last run - totalLoadedClassCount</li>
 * <li>Number of classes currently loaded - loadedClassCount</li>
 * <li>Number of classes unloaded since the last run - unloadedClassCount</li>
 * </ul>
 * 
 * The classes metric is a direct readout from the MXBean, where the other
 * two metrics use a differential value made up of the last run.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ClassLoadingSampler implements ISampler {

    /**
     * Cumulative totals from the previous sample. Because they start at zero, the first sample
     * posts every class loaded or unloaded since the JVM started as its delta.
     */
    private long lastUnloadedCount = 0, lastLoadedCount = 0;

    private ServiceRegistration serviceRegistry;

    /**
     * The series are defined before the service is registered, so they already exist by the time
     * the sampler becomes visible as an ISampler.
     */
    protected void activate( ComponentContext context ) {
        if( ThreadMXBeanUtil.isManagementAvailable() ) {
            startSeries();
            this.serviceRegistry =
                    context.getBundleContext().registerService( ISampler.class.getName(), this, null );
        }
    }

    protected void deactivate( ComponentContext context ) {
        unregisterService();
    }

    @Override
    public void unregisterService() {
        // A null registration, which happens when management was unavailable, is skipped. The
        // IllegalStateException that unregister throws for an already unregistered service is
        // swallowed, so repeated calls do nothing.
        try {
            if( this.serviceRegistry != null ) {
                this.serviceRegistry.unregister();
            }
        } catch( IllegalStateException e ) {
            // ignore
        }
    }

    /**
     * Each series gets numeric aggregators and a fixed scale with a floor of zero. The paths must
     * match the ones posted in sample.
     */
    private void startSeries() {
        NumericSeries classLoaded = new NumericSeries( "/com/valbevan/fusionreactor/class/loaded",
                "Classes Loaded - Count", "Classes Loaded", "The Number of classes loaded", "#" );
        classLoaded.enableNumericAggregators();
        classLoaded.setScaleMinimum( 0 );
        classLoaded.setScaleDynamic(false);

        NumericSeries classUnLoaded = new NumericSeries( "/com/valbevan/fusionreactor/class/unloaded",
                "Classes Unloaded - Count", "Classes Unloaded", "The Number of classes unloaded", "#" );
        classUnLoaded.enableNumericAggregators();
        classUnLoaded.setScaleMinimum( 0 );
        classUnLoaded.setScaleDynamic(false);

        NumericSeries classes = new NumericSeries( "/com/valbevan/fusionreactor/classes",
                "Classes - Count", "Classes", "The Number of classes in memory", "#" );
        classes.enableNumericAggregators();
        classes.setScaleMinimum( 0 );
        classes.setScaleDynamic(false);
    }

    private int logCount = 0;
    private long loadedClassesLogCount = 0;
    private long unloadedClassesLogCount = 0;

    @Override
    public void sample(ISampler.IMetricStore store, ISampler.ILogger logger) throws Throwable {

        // currently loaded
        final long currentLoadedCount = ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
        store.post( "/com/valbevan/fusionreactor/classes", currentLoadedCount ); // all classes loaded

        long loadedCount = ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
        // The delta is the change in the cumulative count since the last call. For example, a
        // previous total of 1000 and a current one of 1030 posts 30. A negative result is posted
        // as 0, but the raw value is kept for the log sums below.
        long loaded = loadedCount - this.lastLoadedCount;
        store.post( "/com/valbevan/fusionreactor/class/loaded", loaded < 0 ? 0 : loaded ); // number of loaded classes
        this.lastLoadedCount = loadedCount;

        // total unloaded
        long unloadedCount = ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount();
        long unloaded = unloadedCount - this.lastUnloadedCount;
        store.post( "/com/valbevan/fusionreactor/class/unloaded",
                unloaded < 0 ? 0 : unloaded ); // number of unloaded classes
        this.lastUnloadedCount = unloadedCount;

        // The raw deltas are added here, not the clamped values that were posted.
        loadedClassesLogCount += loaded;
        unloadedClassesLogCount += unloaded;

        logCount += 1;
        // Logging happens on every fifth call only. For example, deltas of 30, 0, 5, 0 and 2 are
        // logged as 37 loaded.
        if( logCount == 5 ) {
            try {

                // The loaded sum is floored at zero before logging. The line has the form "current
                // loaded unloaded", separated by spaces.
                final long realLoadedCount =
                        (loadedClassesLogCount > 0 ? (loadedClassesLogCount) : 0);
                logger.log( "classes", currentLoadedCount + " " + realLoadedCount + ' '
                        + unloadedClassesLogCount ); // $NON-NLS-1$

            } finally {
                // The counters are reset in finally, so a failing log call still starts a fresh
                // five-sample window.
                logCount = 0;
                loadedClassesLogCount = 0;
                unloadedClassesLogCount = 0;
            }
        }
    }

    @Override
    public boolean isTime( long now ) {
        // Always true, so every scheduler check produces a sample.
        return true;
    }

}
