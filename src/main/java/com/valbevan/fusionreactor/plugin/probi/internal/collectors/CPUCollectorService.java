/*
 * OSGi component, published as ICPUCollectorService, that wraps one CPUCollector and refreshes it
 * lazily: a getter triggers a new capture only when more than sampleInterval milliseconds have
 * passed since the last one.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.collectors;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = {ICPUCollectorService.class})
public class CPUCollectorService implements ICPUCollectorService {

	private final CPUCollector collector;

	protected long lastCaptureTime;
	protected long sampleInterval = 1000L;

	public CPUCollectorService() {
		this.collector = new CPUCollector();
	}

	@Override
	public double getProcessTime() {
		updateCapture();
		return this.collector.getProcess();
	}

	@Override
	public double getSystemTime() {
		updateCapture();
		return this.collector.getSystem();
	}

	private void updateCapture() {
		long now = System.currentTimeMillis();
		// The test is strictly greater: after a capture at 5000 ms, a call at 6000 reuses it and a
		// call at 6001 recaptures. lastCaptureTime starts at 0, so the first call captures.
		if (now - this.lastCaptureTime>this.sampleInterval) {
			this.collector.capture();
			this.lastCaptureTime = now;
		}
	}

}
