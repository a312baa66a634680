// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.config.osgi;

/**
 * The host's configuration.
 */
public interface IConfiguration {

    /**
     * @return the value, 0 when unset
     */
    long getLongValue(String key);

    /**
     * @return the value, false when unset
     */
    boolean getBooleanValue(String key);

    /**
     * @return the value, or the default when unset
     */
    boolean getBooleanValue(String key, boolean defaultValue);
}
