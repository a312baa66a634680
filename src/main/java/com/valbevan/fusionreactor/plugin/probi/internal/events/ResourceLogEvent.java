/*
 * OSGi component, registered as an IConfigurationEvent service, that links the configuration key
 * resource.logfile.active to the event topic resourceLogging.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.events;

import com.valbevan.fusionreactor.config.events.IConfigurationEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class ResourceLogEvent implements IConfigurationEvent {
	public static final String TOPIC = "resourceLogging";

	@Override
	public List<String> buildWatcherKeys() {
		// Built fresh on each call, so changes made by one caller never reach later calls.
		List<String> keys = new ArrayList<String>();
		keys.add("resource.logfile.active");
		return keys;
	}

	@Override
	public String getEventTopic() {
		return TOPIC;
	}
}
