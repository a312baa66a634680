package com.valbevan.fusionreactor.plugin.probi.internal.samplers.transaction;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

/**
 * Base for samplers of one transaction flavour. Subclasses name the flavour, the transit tracker
 * and the ids of the series they post to.
 */
public abstract class TransactionSampler implements ISampler {

    /**
     * Creates the series that sample posts to.
     */
    protected abstract void startSeries();

    protected abstract String getFlavour();

    protected abstract ITransit getTransit();

    protected abstract String getShortName();

    protected abstract String getActivityId();

    protected abstract String getRuntimeId();

    protected abstract String getHistoryActivityId();

    protected abstract String getHistoryRuntimeId();

    protected abstract String getErrorCountId();

    protected abstract String getErrorDurationId();
}
