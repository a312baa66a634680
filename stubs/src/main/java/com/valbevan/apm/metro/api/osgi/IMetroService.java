// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.metro.api.osgi;

import com.valbevan.apm.metro.api.IMetro;

/**
 * The OSGi service that hands out the host's metrics store.
 */
public interface IMetroService {

    IMetro service();
}
