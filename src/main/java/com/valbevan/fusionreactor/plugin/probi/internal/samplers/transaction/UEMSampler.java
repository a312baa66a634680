/*
 * Web request sampler that adds the posting of four UEM averages (network, client, server and
 * database time) to the transaction metrics from RequestSampler. Declarative Services injects the
 * metro service, transit and request queue through the bind methods. activate() creates all
 * series, takes the IMetro from the metro service, and registers this object as an ISampler keyed
 * by its class name. Each sample() posts the inherited transaction values first, then, while
 * holding IMetroConstants.UEM_SYNC, reads the current aggregate of each UEM "hold" series, posts
 * its mean, and zeroes it.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.transaction;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.capi.metro.IMetroConstants;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * A web request sampler that also provides some UEM aggregation data.
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class UEMSampler extends RequestSampler {

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IMetroService service;
    /**
     * Fetched once in activate(). If the metro service is rebound later, this field keeps the
     * earlier IMetro.
     */
    private IMetro metro;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private ITransit transit;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IFRRequestQueue queue;

    /**
     * Shadows the inherited field of the same name. activate() and unregisterService() in this
     * class both use this one, so the inherited field stays null here.
     */
    private ServiceRegistration serviceRegistry;

    @Override
    protected void activate( ComponentContext context ) {
        // startSeries() runs before metro is assigned, so it must not need getMetro().
        startSeries();
        metro = service.service();
        Dictionary<String, Object> props = new Hashtable<>();
        // service.pid set to the class name gives the registration a stable identity.
        props.put("service.pid", getClass().getName());
        this.serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, props);
    }

    @Override
    protected String getFlavour() {
        // Passed to TransactionCollector as its flavour on the first sample().
        return "WebRequest";
    }

    @Override
    public void startSeries() {
        super.startSeries();

        // UEM series
        NumericSeries net = new NumericSeries("/com/valbevan/fusionreactor/uem/all/net", "UEM - Time on Network (ms)", "Net - Time", "The average time spent on the " +
                "network.", "ms");
        net.enableNumericAggregators();

        NumericSeries web = new NumericSeries("/com/valbevan/fusionreactor/uem/all/web", "UEM - Client Time (ms)", "Client - Time",
                "The average time spent rendering on the client.", "ms");
        web.enableNumericAggregators();

        NumericSeries rq = new NumericSeries("/com/valbevan/fusionreactor/uem/all/wr", "UEM - WebRequest Time (ms)", "WebRequest - Time",
                "The average time spent on the server.", "ms");
        rq.enableNumericAggregators();

        NumericSeries db = new NumericSeries("/com/valbevan/fusionreactor/uem/all/db", "UEM - DB Time (ms)", "DB - Time", "The average time spent in the DB.", "ms");
        db.enableNumericAggregators();
    }

    @Override
    public void sample( ISampler.IMetricStore store, ISampler.ILogger logger ) throws Throwable {
        // Inherited transaction values are posted before any UEM value.
        super.sample(store, logger);

        // The lookups happen outside the lock. A series missing at this point stays treated as
        // absent for this whole sample, even if it appears while the lock is held.
        Series uemNetSeries = metro.getSeries("/com/valbevan/fusionreactor/uem/all/net/metric/hold");
        Series uemWebSeries = metro.getSeries("/com/valbevan/fusionreactor/uem/all/web/metric/hold");
        Series uemRqTime = metro.getSeries("/com/valbevan/fusionreactor/uem/all/wr/metric/hold");
        Series uemDBTime = metro.getSeries("/com/valbevan/fusionreactor/uem/all/db/metric/hold");

        // The lock is shared through IMetroConstants, so the read, post and zero of each aggregate
        // happen as one step relative to other code that synchronizes on the same object.
        synchronized (IMetroConstants.UEM_SYNC) {
            if (uemWebSeries == null) {
                //There are no sessions, or we dont have a metro series to get the values from,
                //so post 0s into the guard.
                store.post("/com/valbevan/fusionreactor/uem/all/web", 0);
            } else {
                // The mean is read and posted before zero() is called, so the posted value covers
                // what had accumulated up to this sample.
                AggregatePackage web = uemWebSeries.getCurrentAggregate();
                store.post("/com/valbevan/fusionreactor/uem/all/web", web.getMean());
                web.zero();
            }

            // Same handling as the client series: post 0 when there is no series, otherwise post
            // the mean and then zero the aggregate.
            if (uemNetSeries == null) {
                //There are no sessions, or we dont have a metro series to get the values from,
                //so post 0s into the guard.
                store.post("/com/valbevan/fusionreactor/uem/all/net", 0);
            } else {
                AggregatePackage net = uemNetSeries.getCurrentAggregate();
                store.post("/com/valbevan/fusionreactor/uem/all/net", net.getMean());
                net.zero();
            }

            if (uemRqTime == null) {
                //There are no sessions, or we dont have a metro series to get the values from,
                //so post 0s into the guard.
                store.post("/com/valbevan/fusionreactor/uem/all/wr", 0);
            } else {
                AggregatePackage rq = uemRqTime.getCurrentAggregate();
                store.post("/com/valbevan/fusionreactor/uem/all/wr", rq.getMean());
                rq.zero();
            }

            if (uemDBTime == null) {
                //There are no sessions, or we dont have a metro series to get the values from,
                //so post 0s into the guard.
                store.post("/com/valbevan/fusionreactor/uem/all/db", 0);
            } else {
                AggregatePackage db = uemDBTime.getCurrentAggregate();
                store.post("/com/valbevan/fusionreactor/uem/all/db", db.getMean());
                db.zero();
            }
        }
    }

    @Override
    protected String getActivityId() {
        // These ids are where the inherited sample() posts its values, and they must match the ids
        // the inherited startSeries() uses to create the series.
        return "/transit/txntracker/WebRequest/active/activity";
    }

    @Override
    protected String getRuntimeId() {
        return "/transit/txntracker/WebRequest/active/time";
    }

    @Override
    protected String getHistoryActivityId() {
        return "/transit/txntracker/WebRequest/history/activity";
    }

    @Override
    protected String getHistoryRuntimeId() {
        return "/transit/txntracker/WebRequest/history/time";
    }

    @Override
    protected String getErrorCountId() {
        return "/transit/txntracker/WebRequest/error/activity";
    }

    @Override
    protected String getErrorDurationId() {
        return "/transit/txntracker/WebRequest/error/time";
    }

    @Override
    protected String getShortName() {
        return "WebRequest";
    }

    @Override
    protected ITransit getTransit() {
        return transit;
    }

    @Override
    protected IFRRequestQueue getQueue() {
        return queue;
    }

    @Override
    protected void deactivate( ComponentContext context ) {
        // Calls this class's own override, which unregisters the registration stored in the
        // shadowing field.
        unregisterService();
    }

    @Override
    public void unregisterService() {
        try {
            if (serviceRegistry != null) {
                serviceRegistry.unregister();
            }
        }
        catch (IllegalStateException e) {
            // ignore
        }
    }

    @Override
    protected IMetro getMetro() {
        return metro;
    }

    protected void bindService( IMetroService service ) {
        this.service = service;
    }

    protected void unbindService( IMetroService service ) {
        // The field is cleared only if the outgoing reference is the one held, so an unbind
        // arriving after a replacement was bound does not wipe out the new reference.
        if (this.service == service) {
            this.service = null;
        }
    }

    protected void bindTransit( ITransit transit ) {
        this.transit = transit;
    }

    protected void unbindTransit( ITransit transit ) {
        // Same rule as unbindService: only the currently held transit is cleared.
        if (this.transit == transit) {
            this.transit = null;
        }
    }

    protected void bindQueue( IFRRequestQueue queue ) {
        this.queue = queue;
    }

    protected void unbindQueue( IFRRequestQueue queue ) {
        // Same rule as unbindService: only the currently held queue is cleared.
        if (this.queue == queue) {
            this.queue = null;
        }
    }
}
