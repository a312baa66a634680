/*
 * Publishes two CPU occupancy percentages from a bound CPU collector service: this JVM's process
 * figure and the whole system's. On activation it defines both series and only then registers
 * itself as an ISampler. A caller asks isTime before each sample, which allows at most one sample
 * per 800 units of the caller's clock. The series ids in startSeries and sample must match
 * exactly, because sample posts by id string.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.cpu;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.probi.internal.collectors.ICPUCollectorService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * This sampler monitors the CPU occupancy by querying the results from the
 * {@link ICPUCollectorService}.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CpuSampler implements ISampler {

    /**
     * As a mandatory unary reference, the component does not activate until a collector is bound.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ICPUCollectorService cpuCollector;

    private ServiceRegistration serviceRegistry;

    /**
     * -1 marks "never sampled", so the first isTime call always returns true.
     */
    private long lastTime = -1;

    protected void activate(ComponentContext context) {
        startSeries();
        // Registration comes after the series are defined, so no sample can run before they exist.
        serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, null);
    }

    protected void deactivate(@SuppressWarnings("unused") ComponentContext context) {
        unregisterService();
    }

    public void unregisterService() {
        try {
            if (serviceRegistry != null)
                serviceRegistry.unregister();
        } catch (IllegalStateException ise) {
            // ignore
        }
    }

    private void startSeries() {
        NumericSeries cpuTotal = new NumericSeries(
                "/com/valbevan/fusionreactor/apm/cpu/all/total",
                "CPU Occupancy - All - Total (%)",
                "System",
                "Tracks the total occupancy of all processes on all cores.",
                "%",
                60
        );
        // The scale is fixed at 0 to 100 because the values are percentages.
        cpuTotal.setScaleMaximum(100);
        cpuTotal.setScaleDynamic(false);
        cpuTotal.setScaleMinimum(0);
        cpuTotal.enableNumericAggregators();

        NumericSeries cpuInstance = new NumericSeries(
                "/com/valbevan/fusionreactor/apm/cpu/all/instance",
                "CPU Occupancy - All - Instance (%)",
                "Instance",
                "Tracks the occupancy of this instance on all cores.",
                "%",
                60
        );
        cpuInstance.setScaleMaximum(100);
        cpuInstance.setScaleDynamic(false);
        cpuInstance.setScaleMinimum(0);
        cpuInstance.enableNumericAggregators();
    }

    @Override
    public void sample(IMetricStore metricStore, @SuppressWarnings("unused") ILogger logger) throws Exception {
        // Process time feeds the instance series and system time feeds the total series.
        double process = cpuCollector.getProcessTime();
        double system = cpuCollector.getSystemTime();
        metricStore.post("/com/valbevan/fusionreactor/apm/cpu/all/instance", process);
        metricStore.post("/com/valbevan/fusionreactor/apm/cpu/all/total", system);
    }

    @Override
    public boolean isTime(long now) {
        if (lastTime == -1) {
            lastTime = now;
            return true;
        }
        long delta = now - lastTime;
        // Example: a first call at 1000 returns true. A call at 1500 gives a delta of 500 and
        // returns false, leaving lastTime at 1000. A call at 1900 gives 900, returns true and
        // moves lastTime to 1900.
        if (delta < 800) {
            return false;
        }
        lastTime = now;
        return true;
    }

    protected void bindCpuCollector(ICPUCollectorService cpuCollector) {
        this.cpuCollector = cpuCollector;
    }

    protected void unbindCpuCollector(ICPUCollectorService sc) {
        // The field is cleared only when the departing collector is the bound one, so a late
        // unbind of a replaced collector keeps the newer one.
        if (cpuCollector == sc) cpuCollector = null;
    }
}
