/*
 * Abstract base for samplers that report transaction metrics once per sample call. activate()
 * first builds the six numeric series named by the subclass's id getters, then registers this
 * object as an ISampler service. Each sample() call lazily builds one TransactionCollector from
 * the subclass's metro, transit, queue and flavour, captures a snapshot, and posts six values
 * under those same ids. deactivate() undoes the registration through unregisterService().
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.transaction;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.probi.internal.collectors.TransactionCollector;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

public abstract class RequestSampler extends TransactionSampler {

    /**
     * Passed unchanged to the TransactionCollector when it is created. The no-argument constructor
     * sets it to 1000.
     */
    private long sampleRate;
    private long lastSample = 0L;
    /**
     * Created on the first sample() and then reused, so the metro, transit and queue the subclass
     * returns at that first call stay in use for this sampler's life.
     */
    private TransactionCollector transactionCollector;
    /**
     * Set by activate() and read by unregisterService(); it stays null until activation, and
     * unregisterService() skips the call in that case.
     */
    protected ServiceRegistration serviceRegistry;

    protected RequestSampler() {
        sampleRate = 1000L;
    }

    protected RequestSampler( long sampleRate ) {
        this.sampleRate = sampleRate;
    }

    /**
     * Series are created before the service is registered, so they already exist by the time this
     * object is published as an ISampler.
     */
    protected void activate( ComponentContext context ) {
        startSeries();
        this.serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, null);
    }

    protected void deactivate( ComponentContext context ) {
        unregisterService();
    }

    @Override
    public void unregisterService() {
        // OSGi throws IllegalStateException when a registration was already unregistered, so a
        // second call, or a call after the bundle stopped, returns quietly.
        try {
            if (serviceRegistry != null) {
                serviceRegistry.unregister();
            }
        }
        catch (IllegalStateException e) {
            // ignore
        }
    }

    protected abstract IMetro getMetro();

    @Override
    protected void startSeries() {
        //History Activity Series
        NumericSeries activitySeries = new NumericSeries(getHistoryActivityId(), getShortName() + " - Activity (Requests/sec)", "#Completed",
                "This series tracks transaction throughput.", "Requests/sec", 60);
        // The same construction is repeated for each of the six ids below. Each series takes the
        // id, a display name built from getShortName(), a short label, a description and a unit,
        // and then has its numeric aggregators enabled.
        activitySeries.enableNumericAggregators();

        //Runtime in History Series
        NumericSeries runtimeSeries = new NumericSeries(getHistoryRuntimeId(), getShortName() + " - Completed Requests Runtime Average (ms)",
                "Avg Completed Time", "This series tracks the average runtime of transaction.", "ms", 60);
        runtimeSeries.enableNumericAggregators();

        //Active Runtime Series
        NumericSeries activeRuntimeSeries = new NumericSeries(getRuntimeId(), getShortName() + " - Active Requests Runtime Average (ms)", "Avg Active Time",
                "This series snapshots the average runtime of running transaction every second.", "ms", 60);
        activeRuntimeSeries.enableNumericAggregators();

        //Active Activity Series
        NumericSeries activeActivitySeries = new NumericSeries(getActivityId(), getShortName() + " - #Active Requests (Count)", "#Active",
                "This series snapshots the number of open transaction every second.", "Requests/sec", 60);
        activeActivitySeries.enableNumericAggregators();

        NumericSeries errorCountSeries = new NumericSeries(getErrorCountId(), getShortName() + " - #Error Requests (Count)", "#Errors",
                "This series snapshots the number of errors from web transaction every second.", "Requests/sec", 60);
        errorCountSeries.enableNumericAggregators();

        NumericSeries errorDurationSeries = new NumericSeries(getErrorDurationId(), getShortName() + " - Error Duration Average (ms)", "Avg Error Time",
                "This series snapshots the average runtime of transaction which became an error.", "ms", 60);
        errorDurationSeries.enableNumericAggregators();
    }

    @Override
    public final boolean isTime( long now ) {
        // Always true, and final so subclasses cannot change it: every scheduling tick is treated
        // as sampling time.
        return true;
    }

    @Override
    public void sample( ISampler.IMetricStore store, ISampler.ILogger logger ) throws Throwable {
        if (transactionCollector == null) {
            transactionCollector = new TransactionCollector(getMetro(), getTransit(), getQueue(), getFlavour(), sampleRate);
        }
        // capture() has to run before the getters below, because they read the snapshot it takes.
        transactionCollector.capture();

        //Transit data snapshots
        store.post(getHistoryActivityId(), transactionCollector.getHistoryCountDelta());
        store.post(getHistoryRuntimeId(), transactionCollector.getHistoryRuntimeDelta());
        store.post(getActivityId(), transactionCollector.getCount());
        store.post(getRuntimeId(), transactionCollector.getAvgRuntime());
        store.post(getErrorCountId(), transactionCollector.getErrorCountDelta());
        store.post(getErrorDurationId(), transactionCollector.getErrorDurationDelta());
    }

    protected abstract IFRRequestQueue getQueue();

}
