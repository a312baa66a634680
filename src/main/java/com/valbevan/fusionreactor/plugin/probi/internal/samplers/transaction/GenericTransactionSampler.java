/*
 * Supplies RequestSampler with what it needs for one transaction flavour: the metric store, the
 * transit tracker, the request queue and six series ids. Each id has the form
 * /transit/txntracker/<flavour>/<group>/<measure>, where group is active, history or error and
 * measure is activity or time. The constructor assigns all four fields before calling startSeries,
 * so any getter reached during that call already returns the stored value rather than null.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.transaction;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;

import org.osgi.framework.ServiceRegistration;

/**
 * A request sampler for one flavour, built and registered by ProbiComponent. Nothing calls its
 * activate, so it builds its series when it is created.
 */
public class GenericTransactionSampler extends RequestSampler {

    private final IMetro metro;
    private final ITransit transit;
    private final IFRRequestQueue queue;
    private final String flavour;

    /**
     * The flavour is spliced unchanged into every id. With flavour Refund, for example, the error
     * time id is /transit/txntracker/Refund/error/time, and a flavour containing '/' adds path
     * levels.
     */
    public GenericTransactionSampler( IMetro metro, ITransit transit, IFRRequestQueue queue, String flavour ) {
        this.metro = metro;
        this.transit = transit;
        this.queue = queue;
        this.flavour = flavour;
        startSeries();
    }

    /**
     * The registration that unregisterService removes.
     */
    public void setRegistration( ServiceRegistration registration ) {
        // Writes the inherited serviceRegistry field, which nothing else in this class sets.
        this.serviceRegistry = registration;
    }

    @Override
    protected String getFlavour() {
        return flavour;
    }

    @Override
    protected String getActivityId() {
        return "/transit/txntracker/" + flavour + "/active/activity";
    }

    @Override
    protected String getRuntimeId() {
        return "/transit/txntracker/" + flavour + "/active/time";
    }

    @Override
    protected String getHistoryActivityId() {
        return "/transit/txntracker/" + flavour + "/history/activity";
    }

    @Override
    protected String getHistoryRuntimeId() {
        return "/transit/txntracker/" + flavour + "/history/time";
    }

    @Override
    protected String getErrorCountId() {
        return "/transit/txntracker/" + flavour + "/error/activity";
    }

    @Override
    protected String getErrorDurationId() {
        return "/transit/txntracker/" + flavour + "/error/time";
    }

    @Override
    protected String getShortName() {
        // The short name is the flavour text itself, the same text that appears inside the series
        // ids.
        return flavour;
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
    protected IMetro getMetro() {
        return metro;
    }
}
