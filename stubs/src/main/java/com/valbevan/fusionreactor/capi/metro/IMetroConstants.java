// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.capi.metro;

/**
 * Constants of the host's metrics store.
 */
public interface IMetroConstants {

    /**
     * Held while UEM timings are added to or read from their series.
     */
    Object UEM_SYNC = new Object();
}
