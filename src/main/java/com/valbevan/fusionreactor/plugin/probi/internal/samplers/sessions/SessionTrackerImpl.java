/*
 * Combines any number of session-tracker providers into a single ISessionTracker service by
 * summing each count across them, either overall or for one application. The component runtime
 * binds and unbinds providers dynamically into a synchronized list. Every query iterates over a
 * snapshot copy of that list, so binding changes during a loop do not disturb it. Sums are floored
 * at zero, application names are merged without duplicates, and capture is forwarded to each
 * provider in turn.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.sessions;

import com.valbevan.fusionreactor.osgi.ISessionTracker;
import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ISessionTracker.class)
public class SessionTrackerImpl implements ISessionTracker {

	/**
	 * The cardinality is optional and multiple with a dynamic policy, so the service works with no
	 * providers bound. In that case every count is 0 and the name list is empty.
	 */
	@Reference(name = "samplers", referenceInterface = ISessionTrackerProvider.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC, bind = "bindProvider", unbind = "unbindProvider")
	private final List<ISessionTrackerProvider> sessionTrackerProvider = Collections
			.synchronizedList(new ArrayList<ISessionTrackerProvider>());

	protected void bindProvider(ISessionTrackerProvider sampler) {
		sessionTrackerProvider.add(sampler);
	}

	protected void unbindProvider(ISessionTrackerProvider sampler) {
		sessionTrackerProvider.remove(sampler);
	}

	/**
	 * The copy is taken while holding the synchronized list's own lock, which iteration over a
	 * Collections.synchronizedList requires. Providers bound or unbound afterwards do not affect a
	 * loop that is already running.
	 */
	private Iterable<? extends ISessionTrackerProvider> getTrackers() {
		final ArrayList<ISessionTrackerProvider> list;
		synchronized (sessionTrackerProvider) {
			list = new ArrayList<ISessionTrackerProvider>(sessionTrackerProvider);
		}
		return list;
	}

	/**
	 * Adds each provider's value. For example, providers reporting 3 and 4 give 7.
	 */
	public long getTotalCount() {
		long total = 0L;
		for (ISessionTrackerProvider tracker : getTrackers()) {
			total += tracker.getTotalCount();
		}
		return cap(total);
	}

	@Override
	public long getRejected() {
		long total = 0L;
		for (ISessionTrackerProvider tracker : getTrackers()) {
			total += tracker.getRejected();
		}
		return cap(total);
	}

	@Override
	public long getDestroyed() {
		long total = 0L;
		for (ISessionTrackerProvider tracker : getTrackers()) {
			total += tracker.getDestroyed();
		}
		return cap(total);
	}

	@Override
	public long getCreated() {
		long total = 0L;
		for (ISessionTrackerProvider tracker : getTrackers()) {
			total += tracker.getCreated();
		}
		return cap(total);
	}

	@Override
	public long getActive() {
		long total = 0L;
		for (ISessionTrackerProvider tracker : getTrackers()) {
			total += tracker.getActive();
		}
		return cap(total);
	}

  /**
   * Same summing as the overall counts, but each provider is asked only about the named
   * application.
   */
  public long getTotalCount(String appName) {
    long total = 0L;
    for (ISessionTrackerProvider tracker : getTrackers()) {
      total += tracker.getTotalCount(appName);
    }
    return cap(total);
  }

  @Override
  public long getRejected(String appName) {
    long total = 0L;
    for (ISessionTrackerProvider tracker : getTrackers()) {
      total += tracker.getRejected(appName);
    }
    return cap(total);
  }

  @Override
  public long getDestroyed(String appName) {
    long total = 0L;
    for (ISessionTrackerProvider tracker : getTrackers()) {
      total += tracker.getDestroyed(appName);
    }
    return cap(total);
  }

  @Override
  public long getCreated(String appName) {
    long total = 0L;
    for (ISessionTrackerProvider tracker : getTrackers()) {
      total += tracker.getCreated(appName);
    }
    return cap(total);
  }

  @Override
  public long getActive(String appName) {
    long total = 0L;
    for (ISessionTrackerProvider tracker : getTrackers()) {
      total += tracker.getActive(appName);
    }
    return cap(total);
  }

  @Override
  public List<String> getApplicationNames() {
    // The HashSet drops names reported by more than one provider. The returned list has no defined
    // order.
    Set<String> appNames = new HashSet<>();
    for (ISessionTrackerProvider tracker : getTrackers()) {
      appNames.addAll(tracker.getApplicationNames());
    }
    return new ArrayList<>(appNames);
  }

	@Override
	public void capture() throws Throwable {
		// If one provider throws, the loop stops and the providers after it are not captured in
		// that call.
		for (ISessionTrackerProvider tracker : getTrackers()) {
			tracker.capture();
		}
	}

	/**
	 * Any negative sum is returned as 0. For example, -2 becomes 0.
	 */
	private long cap(long value) {
		if (value < 0) {
			return 0;
		}
		return value;
	}
}
