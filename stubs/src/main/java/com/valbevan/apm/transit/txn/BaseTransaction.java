// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.ETransactionStatus;

/**
 * One transaction of a flavour.
 */
public class BaseTransaction {

    private final String flavour;
    private final long start;
    private final boolean inhibit;
    private volatile ETransactionStatus status;
    private volatile long end = -1;

    public BaseTransaction(String flavour, long start, boolean inhibit, ETransactionStatus status) {
        this.flavour = flavour;
        this.start = start;
        this.inhibit = inhibit;
        this.status = status;
    }

    public String getFlavour() {
        return flavour;
    }

    public boolean _getInhibitExtendedMetrics() {
        return inhibit;
    }

    public ETransactionStatus getStatus() {
        return status;
    }

    /**
     * Ends the transaction at that time.
     */
    public void end(long now) {
        end = now;
        status = ETransactionStatus.ENDED;
    }

    /**
     * @return the time from its start to its end, or to now while it runs, in ms
     */
    public long getDuration() {
        long e = end;
        return (e < 0 ? System.currentTimeMillis() : e) - start;
    }
}
