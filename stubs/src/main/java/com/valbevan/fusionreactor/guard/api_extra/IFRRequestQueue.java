// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.guard.api_extra;

/**
 * The host's queue of waiting requests.
 */
public interface IFRRequestQueue {

    int getSize();
}
