// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.config.events;

import java.util.List;

/**
 * A service that asks the host to post an event on its topic when one of its keys changes.
 */
public interface IConfigurationEvent {

    List<String> buildWatcherKeys();

    String getEventTopic();
}
