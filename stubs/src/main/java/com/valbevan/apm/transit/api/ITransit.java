// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.Set;

/**
 * The host's transaction tracker.
 */
public interface ITransit {

    /**
     * @return every flavour the tracker knows
     */
    Set<String> getFlavors(short flags);

    /**
     * @return that flavour's running transactions
     */
    List<BaseTransaction> query(String flavour, short flags);
}
