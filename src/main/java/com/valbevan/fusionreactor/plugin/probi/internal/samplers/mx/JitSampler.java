/*
 * Posts the JIT compilation time spent since the previous sample, taken from the
 * CompilationMXBean's cumulative compilation time. Activation registers the sampler only when
 * management is available and the JVM exposes a compilation bean. It then defines the series if
 * compilation-time monitoring is supported. Sample re-checks that support and posts nothing when
 * it is missing. lastJitTime carries the cumulative value between calls.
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
 * This sampler pulls out stats on the JIT compiler. Specifically:
 * <ul>
 * <li>Time spent compiling since the last run - totalCompilationTime</li>
 * </ul>
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JitSampler implements ISampler {

    /**
     * Starts at zero, so the first sample posts the whole compilation time since JVM start. Later
     * ones post differences, such as 1250 minus 1200 giving 50 ms.
     */
    private long lastJitTime = 0;

    private ServiceRegistration serviceRegistry;

    /**
     * getCompilationMXBean returns null when the JVM has no compilation system, in which case the
     * sampler is never registered.
     */
    protected void activate( ComponentContext componentContext ) {
        if( ThreadMXBeanUtil.isManagementAvailable()
                && ManagementFactory.getCompilationMXBean() != null ) {
            this.serviceRegistry = componentContext.getBundleContext()
                    .registerService( ISampler.class.getName(), this, null );
            startSeries();
        }
    }

    @Override
    public void unregisterService() {
        // Skips a null registration and swallows the IllegalStateException thrown for an already
        // unregistered service.
        try {
            if( this.serviceRegistry != null ) {
                this.serviceRegistry.unregister();
            }
        } catch( IllegalStateException e ) {
            // ignore
        }
    }

    private void startSeries() {
        if( ManagementFactory.getCompilationMXBean().isCompilationTimeMonitoringSupported() ) {
            NumericSeries jitTime = new NumericSeries( "/com/valbevan/fusionreactor/jit/time",
                    "JIT - Time", "JIT Time", "the time spent on the JIT compiler", "ms" );
            jitTime.enableNumericAggregators();
        }
    }

    protected void deactivate( ComponentContext componentContext ) {
        unregisterService();
    }

    @Override
    public void sample(ISampler.IMetricStore store, ISampler.ILogger logger) throws Throwable {
        // Support is checked on every call, so on JVMs without compilation-time monitoring the
        // sample posts nothing at all.
        if( ManagementFactory.getCompilationMXBean().isCompilationTimeMonitoringSupported() ) {
            long jitTime = ManagementFactory.getCompilationMXBean().getTotalCompilationTime();
            store.post( "/com/valbevan/fusionreactor/jit/time",
                    (jitTime - this.lastJitTime) );
            this.lastJitTime = jitTime;
        }
    }

    @Override
    public boolean isTime(long now) {
        // Always true, so a sample is taken at every scheduler check.
        return true;
    }

}
