/*
 * Derives per-application session counts for WildFly from the Undertow deployment MBeans, querying
 * only each deployment's activeSessions and contextRoot attributes. Capture compares each
 * application's active count with the one stored by the previous capture. A rise is counted as
 * created sessions and a fall as destroyed ones. The per-application maps and the global fields
 * inherited from CatalinaJMXSessionSampler keep these results between captures. The component
 * runtime injects the JMX service.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.sessions;

import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ISessionTrackerProvider.class)
public class WildFlySessions extends CatalinaJMXSessionSampler {

  /**
   * Mandatory and unary, so the component is not activated without a JMX service.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IJMXService jmxService;

  @Override
  public List<String> getApplicationNames() {
    // Returns a copy, so callers cannot change the stored names.
    return new ArrayList<>(applicationNames);
  }

  @Override
  public void capture() throws Throwable {
    // The pattern matches every deployment in the undertow subsystem.
    Collection<JMXResult> values = getValues("jboss.as:deployment=*,subsystem=undertow", "activeSessions", "contextRoot");
    long globalTotalSessions = 0;
    long globalActiveSessions = 0;
    // No rejected count is read, so the global rejected value is always set to 0.
    long globalRejectedSessions = 0; // TODO How can I get this for WF?
    long globalCreated = 0;
    long globalDestroyed = 0;
    for (JMXResult value : values) {
      Object appNameObject = value.getAttribute("contextRoot");
      // Entries without a contextRoot are skipped entirely. Entries without activeSessions still
      // have their name recorded, but none of their counts are updated.
      if (appNameObject == null) {
        continue;
      }
      String appName = String.valueOf(appNameObject);
      addApplicationName(appName);
      Object activeSessions = value.getAttribute("activeSessions");
      if (activeSessions == null) {
        continue;
      }
      // An application seen for the first time has a previous count of 0, so all of its active
      // sessions count as created.
      Long previousActiveSessions = currentActive.get(appName);
      if (previousActiveSessions == null) {
        previousActiveSessions = 0L;
      }
      // The value is parsed from its string form. A non-numeric value throws
      // NumberFormatException, which aborts the capture.
      Long activeSessionsLong = Long.valueOf(String.valueOf(activeSessions));
      globalActiveSessions += activeSessionsLong;
      currentActive.put(appName, activeSessionsLong);
      Long total = currentTotals.get(appName);
      if (total == null) {
        total = 0L;
      }
      // For example, going from 5 to 8 active records 3 created and 0 destroyed and adds 3 to the
      // total. Going from 8 to 6 records 2 destroyed and leaves the total unchanged. An equal
      // count records 0 for both.
      if (activeSessionsLong > previousActiveSessions) {
        Long created = activeSessionsLong - previousActiveSessions;
        globalCreated += created;
        currentCreated.put(appName, created);
        currentDestroyed.put(appName, 0L);
        total += created;
      } else {
        Long destroyed = previousActiveSessions - activeSessionsLong;
        globalDestroyed += destroyed;
        currentCreated.put(appName, 0L);
        currentDestroyed.put(appName, destroyed);
      }
      // The global total sums the cumulative per-application totals, and only for applications
      // returned in this capture.
      globalTotalSessions += total;
      currentTotals.put(appName, total);
    }
    // The global fields are assigned only after the loop, so a failure partway through leaves the
    // previous globals in place even though some per-application maps may already be updated.
    this.globalTotalSessions = globalTotalSessions;
    this.globalActiveSessions = globalActiveSessions;
    this.globalRejectedSessions = globalRejectedSessions;
    this.globalCreated = globalCreated;
    this.globalDestroyed = globalDestroyed;

  }

  @Override
  public IJMXService getJmxService() {
    return jmxService;
  }

  @Override
  protected void bindJmxService(IJMXService jmxService) {
    this.jmxService = jmxService;
  }

  @Override
  protected void unbindJmxService(IJMXService service) {
    // The field is cleared only if the unbound service is the current one, so a late unbind after
    // a replacement bind keeps the new service.
    if (this.jmxService == service) {
       this.jmxService = null;
    }
  }
}
