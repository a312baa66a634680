/*
 * Reads Vert.x metrics from JMX MBeans and posts them to the sampler's metric store. activate
 * looks up the Vert.x JMX domain and only continues into the base class activation when one is
 * found, and sample relies on that domain being stored in name. Each sample run queries event bus,
 * HTTP server and worker pool MBeans for their Count attribute. Gauges are posted as read, while
 * counters go through delta, which keeps the previous value per metric id in lastNum across runs.
 * startSeries builds a NumericSeries for the same ids that sample posts under.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.vertx;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.probi.internal.samplers.jmx.GenericJMXSampler;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;
import com.valbevan.fusionreactor.plugin.toolkit.utils.GeneralUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.BadAttributeValueExpException;
import javax.management.BadBinaryOpValueExpException;
import javax.management.BadStringOperationException;
import javax.management.InvalidApplicationException;
import javax.management.ObjectName;
import javax.management.QueryEval;
import javax.management.QueryExp;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * This sampler is used to report metrics about VertX servers.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class VertxSampler extends GenericJMXSampler {
    /**
     * Previous raw Count per metric id, kept between sample runs so delta can turn running totals
     * into per-sample changes; only the event bus counters and the HTTP request total are stored
     * here.
     */
    private final Map<String, Number> lastNum = new HashMap<String, Number>();

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IJMXService ijmxService;

    /**
     * JMX domain of the Vert.x MBeans found at activation; every query string and cut pattern in
     * sample starts with it.
     */
    private String name;

    @Override
    protected void activate(ComponentContext component) {
        name = GeneralUtils.findVertx(ijmxService);
        // With no domain found, the method returns before super.activate, so logging this message
        // is all activation does.
        if (name == null) {
            logService.log(LogService.LOG_INFO, "Cannot find VertX MBean, either this is not a VertX server or the MBeans are disabled.");
            return;
        }
        super.activate(component);
    }

    @Override
    public void sample(ISampler.IMetricStore store, ISampler.ILogger logger) throws Throwable {
        // The wildcard pattern can match more MBeans than wanted, so the ObjectNameMatched filter
        // keeps only the four exact names published, received, pending and sent, and only the
        // Count attribute is requested.
        Collection<JMXResult> messages = ijmxService.queryJMX(name + ":name=vertx.eventbus.messages.*", new ObjectNameMatched(new HashSet<String>(Arrays.asList(name + ":name=vertx.eventbus.messages.published",
                name + ":name=vertx.eventbus.messages.received", name + ":name=vertx.eventbus.messages.pending", name + ":name=vertx.eventbus.messages.sent"))), new String[]{"Count"});
        for (JMXResult jmxResult : messages) {
            // The capture group keeps the part after the prefix, so an MBean ending in
            // messages.sent gives "sent" and the id
            // /com/valbevan/fusionreactor/vertx/eventbus/messages/sent.
            String cutObjectName = jmxResult.cutObjectName(Pattern.compile(name + ":name=vertx\\.eventbus\\.messages\\.(.*)"));
            String id = "/com/valbevan/fusionreactor/vertx/eventbus/messages/" + cutObjectName;
            Number value = (Number) jmxResult.getAttribute("Count");
            // Event bus counts are posted as the change since the previous sample, not as the
            // running total. Pending is a gauge and is posted as read.
            store.post(id, "pending".equals(cutObjectName) ? value : delta(id, value, lastNum));
        }

        // get server info
        String connectionsQuery = name + ":name=\"vertx.http.servers.*.connections\"";
        // The * in each quoted name makes these patterns match the MBeans of every HTTP server
        // under the domain.
        String websocketsQuery = name + ":name=\"vertx.http.servers.*.open-websockets\"";
        String netsocketsQuery = name + ":name=\"vertx.http.servers.*.open-netsockets\"";

        // No query expression is passed, so every MBean matching the pattern is read.
        Collection<JMXResult> connections = ijmxService.queryJMX(connectionsQuery, null, new String[]{"Count"});
        for (JMXResult connection : connections) {
            // Open connections are a gauge, posted as read like the sockets below; every matched
            // server posts under this one id.
            store.post("/com/valbevan/fusionreactor/vertx/http/connections/connections", (Number) connection.getAttribute("Count"));
        }

        Collection<JMXResult> websockets = ijmxService.queryJMX(websocketsQuery, null, new String[]{"Count"});
        for (JMXResult websocket : websockets) {
            store.post("/com/valbevan/fusionreactor/vertx/http/connections/open-websockets", (Number) websocket.getAttribute("Count"));
        }

        Collection<JMXResult> netsockets = ijmxService.queryJMX(netsocketsQuery, null, new String[]{"Count"});
        for (JMXResult netsocket : netsockets) {
            store.post("/com/valbevan/fusionreactor/vertx/http/connections/open-netsockets", (Number) netsocket.getAttribute("Count"));
        }

        Collection<JMXResult> requests = ijmxService.queryJMX(name + ":name=\"vertx.http.servers.*.requests\"", null, new String[]{"Count"});
        // Starts at zero so the sum works for any number of servers; when none match, the check
        // below skips posting.
        Number requestCount = 0;
        for (JMXResult request : requests) {
            // Request counts from all HTTP servers are added into one total, using long arithmetic.
            requestCount = requestCount.longValue() + ((Number) request.getAttribute("Count")).longValue();
        }

        // With no request MBeans nothing is posted and lastNum keeps its old total, so the next
        // delta is taken against the last total seen. Example: totals of 100 then 130 post 100 on
        // the first run and 30 on the next.
        if(!requests.isEmpty()){
            store.post("/com/valbevan/fusionreactor/vertx/http/requests/", delta("/com/valbevan/fusionreactor/vertx/http/requests/", requestCount, lastNum));
        }

        // Worker pool in-use and queue-size are gauges, so they are posted as read without delta;
        // the filter drops any other MBeans matching the wildcard.
        Collection<JMXResult> workers = ijmxService.queryJMX(name + ":name=vertx.pools.worker.vert.x-worker-thread.*",
                new ObjectNameMatched(new HashSet<String>(Arrays.asList(name + ":name=vertx.pools.worker.vert.x-worker-thread.in-use", name + ":name=vertx.pools.worker.vert.x-worker-thread.queue-size"))), new String[]{"Count"});
        for (JMXResult worker : workers) {
            // A name ending in vert.x-worker-thread.in-use cuts to "in-use" and posts to
            // /com/valbevan/fusionreactor/vertx/pools/worker/in-use.
            String cutObjectName = worker.cutObjectName(Pattern.compile(name + ":name=vertx\\.pools\\.worker\\.vert\\.x-worker-thread\\.(.*)"));
            store.post("/com/valbevan/fusionreactor/vertx/pools/worker/" + cutObjectName, (Number) worker.getAttribute("Count"));
        }

        // Same steps as the worker pool above, for the internal blocking pool, posted under
        // pools/blocking/worker instead.
        Collection<JMXResult> blockingworkers = ijmxService.queryJMX(name + ":name=vertx.pools.worker.vert.x-internal-blocking.*",
                new ObjectNameMatched(new HashSet<String>(Arrays.asList(name + ":name=vertx.pools.worker.vert.x-internal-blocking.in-use", name + ":name=vertx.pools.worker.vert.x-internal-blocking.queue-size"))), new String[]{"Count"});
        for (JMXResult worker : blockingworkers) {
            String cutObjectName = worker.cutObjectName(Pattern.compile(name + ":name=vertx\\.pools\\.worker\\.vert\\.x-internal-blocking\\.(.*)"));
            store.post("/com/valbevan/fusionreactor/vertx/pools/blocking/worker/" + cutObjectName, (Number) worker.getAttribute("Count"));
        }
    }

    /**
     * Helper method to calculate the difference from the previous value stored under the id,
     * then remember the new value. The first value seen for an id is returned unchanged.
     */
    public static Number delta(String id, Number value, Map<String, Number> lastNum) {
        // Takes the difference in long arithmetic, so fractional values are truncated. Example:
        // the first call with 50 returns 50, and a later call with 80 returns 30. A value lower
        // than the stored one gives a negative result.
        Number number = lastNum.get(id);
        long postVal;
        if (number == null) postVal = value.longValue();
        else postVal = value.longValue() - number.longValue();
        // The raw value is stored even on the first call, so the next call for this id returns a
        // difference.
        lastNum.put(id, value);
        return postVal;
    }

    /**
     * Hands the base class the bound log service.
     */
    @Override
    protected LogService getLogger() {
        return logService;
    }

    /**
     * Hands the base class the bound JMX service.
     */
    @Override
    protected IJMXService getJMXService() {
        return ijmxService;
    }

    @Override
    protected void startSeries() throws Exception {
        // Every series below uses the same setup: numeric aggregators, a scale starting at 0 that
        // grows dynamically, and "#" as the unit. The ids must match the ones posted in sample.
        NumericSeries sent = new NumericSeries("/com/valbevan/fusionreactor/vertx/eventbus/messages/sent",
                "VertX - EventBus - Messages Sent",
                "Messaged Sent",
                "The number of sent VertX Event Bus messages.",
                "#");
        sent.enableNumericAggregators();
        sent.setScaleMinimum(0);
        sent.setScaleDynamic(true);

        NumericSeries pending = new NumericSeries("/com/valbevan/fusionreactor/vertx/eventbus/messages/pending",
                "VertX - EventBus - Messages Pending",
                "Messaged Pending",
                "The number of pending VertX Event Bus messages.",
                "#");
        pending.enableNumericAggregators();
        pending.setScaleMinimum(0);
        pending.setScaleDynamic(true);

        NumericSeries received = new NumericSeries("/com/valbevan/fusionreactor/vertx/eventbus/messages/received",
                "VertX - EventBus - Messages Received",
                "Messaged Received",
                "The number of received VertX Event Bus messages.",
                "#");
        received.enableNumericAggregators();
        received.setScaleMinimum(0);
        received.setScaleDynamic(true);

        NumericSeries published = new NumericSeries("/com/valbevan/fusionreactor/vertx/eventbus/messages/published",
                "VertX - EventBus - Messages Published",
                "Messaged Published",
                "The number of published VertX Event Bus messages.",
                "#");
        published.enableNumericAggregators();
        published.setScaleMinimum(0);
        published.setScaleDynamic(true);

        NumericSeries connections = new NumericSeries("/com/valbevan/fusionreactor/vertx/http/connections/connections",
                "VertX - Open Connections",
                "Open Connections",
                "The number of open connections.",
                "#");
        connections.enableNumericAggregators();
        connections.setScaleMinimum(0);
        connections.setScaleDynamic(true);

        NumericSeries netSockets = new NumericSeries("/com/valbevan/fusionreactor/vertx/http/connections/open-netsockets",
                "VertX - Open NetSockets",
                "Open NetSockets",
                "The number of open NetSocket connections.",
                "#");
        netSockets.enableNumericAggregators();
        netSockets.setScaleMinimum(0);
        netSockets.setScaleDynamic(true);

        NumericSeries webSockets = new NumericSeries("/com/valbevan/fusionreactor/vertx/http/connections/open-websockets",
                "VertX - Open WebSockets",
                "Open WebSockets",
                "The number of open WebSocket connections.",
                "#");
        webSockets.enableNumericAggregators();
        webSockets.setScaleMinimum(0);
        webSockets.setScaleDynamic(true);

        // The id ends in a slash, the same as the string sample posts the request delta under.
        NumericSeries requests = new NumericSeries("/com/valbevan/fusionreactor/vertx/http/requests/",
                "VertX - HTTP requests",
                "HTTP requests",
                "The number of HTTP requests.",
                "#");
        requests.enableNumericAggregators();
        requests.setScaleMinimum(0);
        requests.setScaleDynamic(true);

        NumericSeries workerInternal = new NumericSeries("/com/valbevan/fusionreactor/vertx/pools/blocking/worker/in-use",
                "VertX - Internal Blocking Workers",
                "Blocking Workers",
                "The number of Blocking Workers.",
                "#");
        workerInternal.enableNumericAggregators();
        workerInternal.setScaleMinimum(0);
        workerInternal.setScaleDynamic(true);

        NumericSeries workerInternalQueue = new NumericSeries("/com/valbevan/fusionreactor/vertx/pools/blocking/worker/queue-size",
                "VertX - Internal Blocking Queue Size",
                "Blocking Queue Size",
                "The size of the blocking queue.",
                "#");
        workerInternalQueue.enableNumericAggregators();
        workerInternalQueue.setScaleMinimum(0);
        workerInternalQueue.setScaleDynamic(true);

        NumericSeries workerThreads = new NumericSeries("/com/valbevan/fusionreactor/vertx/pools/worker/in-use",
                "VertX - Worker Threads",
                "Worker Threads",
                "The number of Worker Threads.",
                "#");
        workerThreads.enableNumericAggregators();
        workerThreads.setScaleMinimum(0);
        workerThreads.setScaleDynamic(true);

        NumericSeries workerThreadsQueue = new NumericSeries("/com/valbevan/fusionreactor/vertx/pools/worker/queue-size",
                "VertX - Worker Queue Size",
                "Worker Queue Size",
                "The number of Workers in the queue.",
                "#");
        workerThreadsQueue.enableNumericAggregators();
        workerThreadsQueue.setScaleMinimum(0);
        workerThreadsQueue.setScaleDynamic(true);
    }


    /**
     * Callbacks for the logService reference.
     */
    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    /**
     * Clears the field only when the service being unbound is the one held, so unbinding an older
     * instance leaves a newer binding in place.
     */
    protected void unbindLogService(LogService service) {
        if (logService == service) {
            logService = null;
        }
    }


    /**
     * Callbacks for the ijmxService reference; the unbind below follows the same same-instance
     * rule as the log service.
     */
    protected void bindIjmxService(IJMXService ijmxService) {
        this.ijmxService = ijmxService;
    }

    protected void unbindIjmxService(IJMXService service) {
        if (ijmxService == service) {
            ijmxService = null;
        }
    }

    /**
     * JMX query expression that accepts an MBean only when its ObjectName, as a string, equals one
     * of the given names. It is used to narrow wildcard queries down to exact MBeans.
     */
    private static class ObjectNameMatched extends QueryEval implements QueryExp {
        private final Set<String> names;

        public ObjectNameMatched(Set<String> names) {
            this.names = names;
        }

        @Override
        public boolean apply(ObjectName name) throws BadStringOperationException, BadBinaryOpValueExpException, BadAttributeValueExpException, InvalidApplicationException {
            // Plain string lookup in the set, so a name must match character for character,
            // including key order and quoting.
            return names.contains(name.toString());
        }
    }
}
