// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.osgi;

/**
 * The session counts the host reads: those of every source together.
 */
public interface ISessionTracker extends ISessionTrackerProvider {
}
