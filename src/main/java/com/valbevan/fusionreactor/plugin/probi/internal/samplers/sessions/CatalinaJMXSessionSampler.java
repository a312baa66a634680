package com.valbevan.fusionreactor.plugin.probi.internal.samplers.sessions;

import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

/**
 * A class to provide global session sampling via JMX.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ISessionTrackerProvider.class)
public class CatalinaJMXSessionSampler implements ISessionTrackerProvider {

    /**
     * Reference to {@link LogService}
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    private volatile LogService logger;

    /**
     * Reference to {@link IJMXService}
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IJMXService jmxService;

    /**
     * Reference to {@link IMetroService}
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    // used to extract the context of the MXBean
    private static Pattern PATTERN = Pattern.compile(".*context=([^,]*).*");

    private static class SessionValue {
        private final String appName;
        private long activeSessions;
        private long rejectedSessions;
        private long sessionCounter;

        /**
         * Each attribute goes through String.valueOf and then Long.valueOf. A missing attribute
         * becomes the text "null", which throws NumberFormatException out of capture.
         */
        public SessionValue(JMXResult jmxResult) {
            this.appName = jmxResult.cutObjectName(PATTERN);
            this.activeSessions = Long.valueOf(String.valueOf(jmxResult.getAttribute("activeSessions")));
            this.rejectedSessions = Long.valueOf(String.valueOf(jmxResult.getAttribute("rejectedSessions")));
            this.sessionCounter = Long.valueOf(String.valueOf(jmxResult.getAttribute("sessionCounter")));
        }

        public void integrate(JMXResult jmxResult) {
            this.activeSessions += Long.valueOf(String.valueOf(jmxResult.getAttribute("activeSessions")));
            this.rejectedSessions += Long.valueOf(String.valueOf(jmxResult.getAttribute("rejectedSessions")));
            this.sessionCounter += Long.valueOf(String.valueOf(jmxResult.getAttribute("sessionCounter")));
        }
    }

    protected Map<String, Long> previousTotals = new HashMap<>();
    protected Map<String, Long> previousDestroyed = new HashMap<>();
    protected Map<String, Long> previousRejected = new HashMap<>();
    protected long globalTotalSessions = 0;

    protected long globalActiveSessions = 0;
    protected long globalRejectedSessions = 0;
    protected long globalCreated = 0;
    protected long globalDestroyed = 0;
    /**
     * Per-app maps are only written, never cleared. An app missing from a later capture keeps its
     * last values.
     */
    protected final Map<String, Long> currentCreated = new HashMap<>();
    protected final Map<String, Long> currentRejected = new HashMap<>();
    protected final Map<String, Long> currentActive = new HashMap<>();
    protected Map<String, Long> currentTotals = new HashMap<>();
    protected Map<String, Long> currentDestroyed = new HashMap<>();

    protected List<String> applicationNames = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void capture() throws Throwable {
        // Tomcat exposes one Manager MBean per web context, and its attributes are running
        // counters. This method turns them into per-app values and deltas since the previous
        // capture.
        Collection<JMXResult> values = getValues("Catalina:type=Manager,*,context=*", "activeSessions",
                "rejectedSessions", "sessionCounter");
        Collection<SessionValue> integratedResults = integrateResults(values);
        // These locals shadow the fields, so the global getters keep returning the last complete
        // capture until the assignments at the end.
        long globalTotalSessions = 0;
        long globalActiveSessions = 0;
        long globalRejectedSessions = 0;
        long globalCreated = 0;
        long globalDestroyed = 0;

        for (SessionValue value : integratedResults) {
            String objectName = value.appName;
            String appName = objectName.equals("/") ? "/root" : objectName;// root context is reported as "/"
            addApplicationName(appName);

            Long totalSessions = value.sessionCounter;
            globalTotalSessions += totalSessions;
            currentTotals.put(appName, totalSessions);

            Long rejectedSession = value.rejectedSessions;
            // Rejected is reported as the change since the previous capture. As with created, an
            // app's first capture reports the full counter.
            Long previousRejectedSessions = previousRejected.get(appName) == null ? 0
                    : previousRejected.get(appName);
            globalRejectedSessions += (rejectedSession - previousRejectedSessions);
            currentRejected.put(appName, rejectedSession - previousRejectedSessions);
            // The raw counter is stored, not the delta, so the next capture subtracts from the
            // right base.
            previousRejected.put(appName, rejectedSession);

            Long activeSession = value.activeSessions;
            globalActiveSessions += activeSession;
            currentActive.put(appName, activeSession);

            Long previous = previousTotals.get(appName);
            if (previous == null) {
                previous = 0L;
            }
            previousTotals.put(appName, totalSessions);
            // Created is the growth of sessionCounter since the last capture, e.g. 10 before and
            // 15 now gives 5. On an app's first capture there is no previous value, so the whole
            // counter counts as created.
            Long createdSession = totalSessions - previous;
            currentCreated.put(appName, createdSession);
            globalCreated += createdSession;

            // Tomcat gives no destroyed counter here, so it is derived as sessionCounter minus
            // activeSessions, e.g. 15 - 4 = 11, with a floor of 0.
            Long totalDestroyed = totalSessions - activeSession;
            if (totalDestroyed < 0)
                totalDestroyed = 0L;

            Long prevDestroyed = previousDestroyed.get(appName);
            if (prevDestroyed == null) {
                prevDestroyed = 0L;
            }
            previousDestroyed.put(appName, totalDestroyed);
            // The per-capture value is the change in that derived total, e.g. 11 now and 9 before
            // gives 2. A drop is reported as 0, not as a negative count.
            Long destroyedSession = totalDestroyed - prevDestroyed;
            if (destroyedSession < 0) {
                destroyedSession = 0L;
            }
            currentDestroyed.put(appName, destroyedSession);

            globalDestroyed = globalDestroyed + destroyedSession;

        }
        this.globalTotalSessions = globalTotalSessions;
        this.globalActiveSessions = globalActiveSessions;
        this.globalRejectedSessions = globalRejectedSessions;
        this.globalCreated = globalCreated;
        this.globalDestroyed = globalDestroyed;
    }

    /**
     * Several Manager MBeans can carry the same context value. Their counters are summed into one
     * SessionValue per app so each app appears once in capture.
     */
    private Collection<SessionValue> integrateResults(Collection<JMXResult> values) {
        Map<String, SessionValue> jmxResults = new HashMap<>();
        for (JMXResult value : values) {
            String objectName = value.cutObjectName(PATTERN);
            // This maps "/" to "/root" in the same way capture does, so both key the same app
            // identically.
            String appName = objectName.equals("/") ? "/root" : objectName;
            SessionValue jmxResult = jmxResults.get(appName);
            if (jmxResult == null) {
                jmxResults.put(appName, new SessionValue(value));
            } else {
                jmxResult.integrate(value);
            }
        }
        return jmxResults.values();
    }

    /**
     * Store the unique list of application names.
     *
     * Duplicates are not allowed.
     * @param appName the new name to add
     */
    protected void addApplicationName(String appName) {
        // The check keeps the list free of duplicates and in first-seen order.
        if(!applicationNames.contains(appName)){
            applicationNames.add(appName);
        }
    }

    /**
     * Call the JMXService to get a collection values for the objectQuery, and the attributes.
     *
     * @param objectQuery the query string to make
     * @param attributeNames the attributes to get
     * @return the collection of JMXResults for the query
     * @throws MalformedObjectNameException if the objectQuery is not valid
     */
    protected Collection<JMXResult> getValues(String objectQuery, String... attributeNames) throws
            MalformedObjectNameException {
        return getJmxService().queryJMX(objectQuery, null, attributeNames);
    }

    @Override
    public long getTotalCount() {
        return globalTotalSessions;
    }

    @Override
    public long getRejected() {
        return globalRejectedSessions;
    }

    @Override
    public long getDestroyed() {
        return globalDestroyed;
    }

    @Override
    public long getCreated() {
        return globalCreated;
    }

    @Override
    public long getActive() {
        return globalActiveSessions;
    }

    @Override
    public long getTotalCount(String appName) {
        // Returns 0 for an app that no capture has seen yet.
        Long count = currentTotals.get(appName);
        if (count == null)
            return 0;

        return count;
    }

    @Override
    public long getRejected(String appName) {
        Long count = currentRejected.get(appName);
        if (count == null)
            return 0;

        return count;
    }

    @Override
    public long getDestroyed(String appName) {
        Long count = currentDestroyed.get(appName);
        if (count == null)
            return 0;

        return count;
    }

    @Override
    public long getCreated(String appName) {
        Long count = currentCreated.get(appName);
        if (count == null)
            return 0;

        return count;
    }

    @Override
    public long getActive(String appName) {
        Long count = currentActive.get(appName);
        if (count == null)
            return 0;

        return count;
    }

    @Override
    public List<String> getApplicationNames() {
        // A copy is returned so callers can iterate without holding the synchronized list's lock.
        return new ArrayList<>(applicationNames);
    }

    /**
     * Get the JMXService
     *
     * @return the {@link IJMXService}
     */
    public IJMXService getJmxService() {
        return jmxService;
    }

    /**
     * No implementation
     *
     * Not currently used for JMX type session trackers.
     * @param appName the name of the app to add session to
     */
    public void createSession(String appName) {
        // IGNORE
    }

    /**
     * No implementation
     *
     * Not currently used for JMX type session trackers
     * @param appName the name of the app to destroy session to
     */
    public void destroySession(String appName) {
        // IGNORE
    }

    /*
       OSGI bind/unbind
     */
    /**
     * OSGI bind LogService
     *
     * OSGI will inject the {@link LogService} implementation
     * @param logger The {@link LogService}
     */
    protected void bindLogger(LogService logger) {
        this.logger = logger;
    }

    /**
     * OSGI unbind LogService
     *
     * OSGI will remove the {@link LogService} implementation
     * @param service The {@link LogService}
     */
    protected void unbindLogger(LogService service) {
        // The field is cleared only if this service is still the bound one. A late unbind of a
        // replaced instance then leaves the newer one in place.
        if (this.logger == service) {
            this.logger = null;
        }
    }

    /**
     * OSGI bind IJMXService
     *
     * OSGI will inject the {@link IJMXService} implementation
     * @param jmxService The {@link IJMXService}
     */
    protected void bindJmxService(IJMXService jmxService) {
        this.jmxService = jmxService;
    }

    /**
     * OSGI unbind IJMXService
     *
     * OSGI will remove the {@link IJMXService} implementation
     * @param service The {@link IJMXService}
     */
    protected void unbindJmxService(IJMXService service) {
        if (this.jmxService == service) {
            this.jmxService = null;
        }
    }

    /**
     * OSGI bind IMetroService
     *
     * OSGI will inject the {@link IMetroService} implementation
     * @param metroService The {@link IMetroService}
     */
    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    /**
     * OSGI unbind IMetroService
     *
     * OSGI will remove the {@link IMetroService} implementation
     * @param service The {@link IMetroService}
     */
    protected void unbindMetroService(IMetroService service) {
        if (this.metroService == service) {
            this.metroService = null;
        }
    }

}
