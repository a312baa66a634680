/*
 * Reads Cassandra metrics from JMX on each sample and posts them as numeric series under the
 * cassandra metric tree. At activation it probes for a Cassandra MBean and hands off to
 * GenericJMXSampler only if one is found. startSeries sets up the fixed series, while per-keyspace
 * series are built again inside sample for each keyspace it finds. Each pass reads raw attributes
 * through the injected IJMXService and posts gauges as read. Cumulative counters go through
 * VertxSampler.delta with the shared lastNum map, and latency averages are formed by dividing two
 * such delta results.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.cassandra;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.probi.internal.samplers.jmx.GenericJMXSampler;
import com.valbevan.fusionreactor.plugin.probi.internal.samplers.vertx.VertxSampler;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;
import com.valbevan.fusionreactor.plugin.toolkit.utils.GeneralUtils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Samples cassandra metrics exposed over jmx.
 */
@Component( policy = ConfigurationPolicy.IGNORE )
public class CassandraSampler extends GenericJMXSampler {

    /**
     * Logger injected by the component runtime; returned from getLogger and cleared only by
     * unbindLogService when the same instance is unbound.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private LogService logService;

    /**
     * Source of every JMX read in this class, whether a single attribute or a wildcard query; also
     * exposed to the base class through getJMXService.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IJMXService ijmxService;

    private static final Pattern KEYSPACE_PATTERN = Pattern.compile( "org.apache.cassandra.metrics:type=Keyspace,keyspace=(.*),name=(.*)" );
    /**
     * Each of these patterns is handed to JMXResult.cutObjectName to pull the metric name out of a
     * full object name returned by a wildcard query.
     */
    private static final Pattern COMPACTION_PATTERN = Pattern.compile( "org.apache.cassandra.metrics:type=Compaction,name=(.*)" );
    private static final Pattern COMMIT_LOG_PATTERN = Pattern.compile( "org.apache.cassandra.metrics:type=CommitLog,name=(.*)" );
    private static final Pattern CLIENT_REQUEST_WRITE_PATTERN = Pattern.compile( "org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=(.*)" );
    private static final Pattern CLIENT_REQUEST_READ_PATTERN = Pattern.compile( "org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=(.*)" );
    /**
     * Used with matches(), so the whole object name must fit; for
     * "...ThreadPools,path=request,scope=ReadStage,name=PendingTasks" group 1 is ReadStage and
     * group 2 is PendingTasks.
     */
    private static final Pattern REQUEST_TASK_PATTERN = Pattern.compile( "org.apache.cassandra.metrics:type=ThreadPools,path=request,scope=(.*),name=(.*)" );

    /**
     * Shared per-key state passed to every VertxSampler.delta call and kept across sample calls.
     * Keys are either full metric paths or prefix-plus-keyspace strings such as "totalWrite" +
     * keyspace. Two distinct readings must never share a key, or they would overwrite each other's
     * stored value.
     */
    private final Map<String, Number> lastNum = new HashMap<>();

    /**
     * Gates activation on GeneralUtils.findCassandra. When no Cassandra MBean is found it logs and
     * returns before super.activate, so the base-class activation is skipped entirely for this
     * component.
     */
    @Override
    protected void activate( final ComponentContext componentContext ) {
        //check our probi is installed into a cassandra host
        if( !GeneralUtils.findCassandra( ijmxService ) ) {
            // Logged at info level rather than as an error, because a host without Cassandra is an
            // expected case for this component.
            logService.log( LogService.LOG_INFO, "Cannot find Cassandra MBean, either this is not a Cassandra server or the MBeans are disabled." );
            return;
        }

        // Reached only after the Cassandra probe succeeds; the injected ijmxService is used by the
        // probe, so it must be bound before activate runs.
        super.activate( componentContext );
    }

    /**
     * Runs once per sampling pass in a fixed order: commit-log sizes, then per-keyspace disk use
     * and latency, then commit-log and compaction metrics, client read and write requests, caches,
     * storage exceptions, and finally request thread-pool tasks. Any exception from a JMX call or
     * a cast propagates out as a Throwable and ends the pass at that point, so metrics later in
     * the order are not posted for that pass.
     */
    @Override
    public void sample( final ISampler.IMetricStore iMetricStore, final ISampler.ILogger iLogger ) throws Throwable {

        // Only the two named attributes are requested. Each result yields two raw size gauges and
        // two change values.
        Collection<JMXResult> jmxResults = ijmxService.queryJMX( "org.apache.cassandra.db:type=Commitlog", (String) null, "ActiveContentSize", "ActiveOnDiskSize" );
        for( JMXResult jmxResult : jmxResults ) {
            // The (long) cast unboxes the attribute as a Long; an attribute of any other boxed
            // type throws ClassCastException and aborts the pass.
            long activeContentSize = (long) jmxResult.getAttribute( "ActiveContentSize" );
            long activeOnDiskSize = (long) jmxResult.getAttribute( "ActiveOnDiskSize" );

            // The raw sizes are posted as they are read, as gauges.
            iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/commitlog/disk/activesize", activeContentSize );
            iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/commitlog/disk/disksize", activeOnDiskSize );

            // The change series key lastNum by the same path they post to, so each one keeps its
            // own previous value between passes.
            iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/commitlog/change/activesize",
                    VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/commitlog/change/activesize", activeContentSize, lastNum ) );
            iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/commitlog/change/disksize",
                    VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/commitlog/change/disksize", activeOnDiskSize, lastNum ) );
        }

        // The Keyspaces attribute is cast to a List, and each element is turned into a name with
        // String.valueOf.
        List<Object> keyspaces = (List<Object>) ijmxService.getAttribute( "org.apache.cassandra.db:type=StorageService", "Keyspaces" );
        for( Object keyspace : keyspaces ) {

            // Builds the per-keyspace series before any value is posted to them, so the ids used
            // below exist on every pass, including for keyspaces that first appear after
            // activation.
            checkOrCreateForKeyspace( String.valueOf( keyspace ) );
            // The keyspace name is spliced straight into the object name. Each getAttribute result
            // is null-checked below before it is used.
            Number liveDiskSpace = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=LiveDiskSpaceUsed",
                    "Value" );
            Number totalDiskSpaceUsed = (Number) ijmxService.getAttribute(
                    "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=TotalDiskSpaceUsed",
                    "Value" );

            // A null reading posts neither the raw value nor its change, and lastNum is left
            // untouched for that key.
            if( totalDiskSpaceUsed != null ) {
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/TotalDiskSpaceUsed",
                        totalDiskSpaceUsed );
                // The delta key is the change series path itself, so it cannot clash with the
                // raw-value path posted just above.
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/TotalDiskSpaceChange",
                        VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/TotalDiskSpaceChange", totalDiskSpaceUsed, lastNum ) );

            }

            if( liveDiskSpace != null ) {
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/LiveDiskSpaceUsed",
                        liveDiskSpace );
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/LiveDiskSpaceChange",
                        VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/LiveDiskSpaceChange", liveDiskSpace, lastNum ) );
            }

            // The ...TotalLatency Count values serve as the numerators and the ...Latency Count
            // values as the denominators of the per-keyspace average computed below.
            Number totalRead = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=ReadTotalLatency",
                    "Count" );
            Number totalWrite = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=WriteTotalLatency",
                    "Count" );
            Number read = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=ReadLatency",
                    "Count" );
            Number write = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=WriteLatency",
                    "Count" );

            // Both readings must be present, because the average needs a numerator and a
            // denominator from the same pass.
            if( totalWrite != null && write != null ) {
                // Keys are prefixed with the reading kind plus the keyspace name, so each keyspace
                // keeps separate history in lastNum.
                Number totalWriteDelta = VertxSampler.delta( "totalWrite" + keyspace, totalWrite.doubleValue(), lastNum );
                Number writeDelta = VertxSampler.delta( "write" + keyspace, write.doubleValue(), lastNum );
                // Division is skipped when the denominator delta is 0 or NaN and 0 is posted
                // instead. For example, delta results of 4500 and 9 post 500.0, while 4500 and 0
                // post 0 rather than Infinity.
                if( writeDelta.doubleValue() != 0 && !Double.isNaN( writeDelta.doubleValue() ) )
                    iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/keyspace/write/latency/" + keyspace, totalWriteDelta.doubleValue() / writeDelta.doubleValue() );
                else
                    iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/keyspace/write/latency/" + keyspace, 0 );

            }

            // Mirrors the write block, using read-specific keys so read and write histories stay
            // apart in lastNum.
            if( totalRead != null && read != null ) {
                Number totalReadDelta = VertxSampler.delta( "totalRead" + keyspace, totalRead.doubleValue(), lastNum );
                Number readDelta = VertxSampler.delta( "read" + keyspace, read.doubleValue(), lastNum );

                // Same guard as the write side: a 0 or NaN denominator posts 0, otherwise the
                // quotient of the two deltas is posted.
                if( readDelta.doubleValue() != 0 && !Double.isNaN( readDelta.doubleValue() ) )
                    iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/keyspace/read/latency/" + keyspace, totalReadDelta.doubleValue() / readDelta.doubleValue() );
                else
                    iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/keyspace/read/latency/" + keyspace, 0 );

            }

        }

        // A wildcard query over every CommitLog metric, asking for both Value and Count; which of
        // the two is present decides how each result is posted.
        Collection<JMXResult> commitLog = ijmxService.queryJMX( "org.apache.cassandra.metrics:type=CommitLog,name=*", (String) null, "Value", "Count" );
        for( JMXResult result : commitLog ) {

            Number value = (Number) result.getAttribute( "Value" );
            Number count = (Number) result.getAttribute( "Count" );

            // The name is cut from the object name with COMMIT_LOG_PATTERN, and the path segment
            // is the makeSafe form of that name.
            String name = result.cutObjectName( COMMIT_LOG_PATTERN );
            String safeName = makeSafe( name );

            // TotalCommitLogSize is skipped here and never posted from this loop.
            if( safeName.equals( "TotalCommitLogSize" ) ) continue;

            // CompletedTasks is read from Value, not Count, and posted as a change through delta.
            if( safeName.equals( "CompletedTasks" ) ) {
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/" + safeName,
                        VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/" + safeName, value.doubleValue(), lastNum ) );
                continue;
            }
            // Any other result that has a Count is treated as a counter and posted through delta.
            // A result without a Count falls through to the raw Value, which is posted as a gauge.
            if( count != null ) {
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/" + safeName,
                        VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/" + safeName, count.doubleValue(), lastNum ) );
            }
            else {
                // Reached only when count is null. value.doubleValue() then requires Value to be
                // present.
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/" + safeName, value.doubleValue() );
            }
        }

        // A wildcard query over Compaction metrics, handled with the Count-first lookup below.
        Collection<JMXResult> compaction = ijmxService.queryJMX( "org.apache.cassandra.metrics:type=Compaction,name=*", (String) null, "Value", "Count" );
        for( JMXResult result : compaction ) {

            // Count is tried before Value. For example, a result with Count null and Value 7
            // yields 7.
            Object value = getFirstAttribute( result, "Count", "Value" );
            // Results with no usable attribute, or a non-numeric one, are skipped rather than
            // posted.
            if( value == null || !(value instanceof Number) ) continue;

            String name = result.cutObjectName( COMPACTION_PATTERN );
            String safeName = makeSafe( name );
            // Only these three names are posted as changes through delta; every other compaction
            // metric, such as PendingTasks, is posted as its raw value.
            if( safeName.equals( "CompletedTasks" ) || safeName.equals( "TotalCompactionsCompleted" ) || safeName.equals( "BytesCompacted" ) ) {
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/compaction/" + safeName,
                        VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/compaction/" + safeName, ((Number) value).doubleValue(), lastNum ) );
            }
            else {
                // A gauge is posted directly, with no lastNum entry.
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/compaction/" + safeName, ((Number) value).doubleValue() );
            }
        }

        // Client write request metrics. Latency and TotalLatency are held back to be combined
        // after the loop, and every other name is posted as a change.
        Collection<JMXResult> clientRequestWrite = ijmxService.queryJMX( "org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=*", (String) null, "Count" );
        // These stay null if the query returns no result with that name, which disables the
        // average below.
        JMXResult writeTotal = null;
        JMXResult writeCount = null;
        for( JMXResult result : clientRequestWrite ) {

            Number count = (Number) result.getAttribute( "Count" );

            String name = result.cutObjectName( CLIENT_REQUEST_WRITE_PATTERN );

            // The Latency result's Count serves as the denominator of the average write latency;
            // it is saved and not posted on its own.
            if( name.equals( "Latency" ) ) {
                writeCount = result;
                continue;
            }

            // The TotalLatency result's Count serves as the numerator; it is saved and not posted
            // on its own.
            if( name.equals( "TotalLatency" ) ) {
                writeTotal = result;
                continue;
            }

            // Names such as Failures, Timeouts or Unavailables land here, and the same path serves
            // as both the post path and the delta key.
            iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/write/" + makeSafe( name ),
                    VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/write/" + makeSafe( name ), count.doubleValue(), lastNum ) );
        }
        // Posts only when both results were seen in this pass.
        if( writeCount != null && writeTotal != null ) {
            // The fixed keys "writeTotal" and "writeCount" differ from the per-keyspace keys
            // "totalWrite" + keyspace and "write" + keyspace, so node-wide and keyspace histories
            // do not mix.
            Number deltaTotal = VertxSampler.delta( "writeTotal", ((Number) writeTotal.getAttribute( "Count" )).doubleValue(), lastNum );
            Number deltaCount = VertxSampler.delta( "writeCount", ((Number) writeCount.getAttribute( "Count" )).doubleValue(), lastNum );

            // For example, delta results of 50000 and 50 post 1000.0. A zero or NaN denominator
            // posts 0 instead.
            if( deltaCount.doubleValue() != 0 && !Double.isNaN( deltaCount.doubleValue() ) )
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/write/Latency", deltaTotal.doubleValue() / deltaCount.doubleValue() );
            else
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/write/Latency", 0 );
        }

        // Mirrors the write handling for the Read scope, with its own readTotal and readCount
        // results and its own keys.
        Collection<JMXResult> clientRequestRead = ijmxService.queryJMX( "org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=*", (String) null, "Count" );
        JMXResult readTotal = null;
        JMXResult readCount = null;
        for( JMXResult result : clientRequestRead ) {

            Number count = (Number) result.getAttribute( "Count" );

            String name = result.cutObjectName( CLIENT_REQUEST_READ_PATTERN );

            if( name.equals( "Latency" ) ) {
                readCount = result;
                continue;
            }

            if( name.equals( "TotalLatency" ) ) {
                readTotal = result;
                continue;
            }

            iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/read/" + makeSafe( name ),
                    VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/read/" + makeSafe( name ), count.doubleValue(), lastNum ) );
        }

        // The same pairing as for writes: both results must be present before an average is
        // posted.
        if( readCount != null && readTotal != null ) {
            Number deltaTotal = VertxSampler.delta( "readTotal", ((Number) readTotal.getAttribute( "Count" )).doubleValue(), lastNum );
            Number deltaCount = VertxSampler.delta( "readCount", ((Number) readCount.getAttribute( "Count" )).doubleValue(), lastNum );
            // The denominator is read once and reused for both the check and the division.
            double deltaCountValue = deltaCount.doubleValue();
            if( deltaCountValue != 0 && !Double.isNaN( deltaCountValue ) ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/read/Latency", deltaTotal.doubleValue() / deltaCountValue );
            else
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/read/Latency", 0 );

        }

        /* org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=Hits
         * org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=Requests
         *
         * org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=Hits
         * org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=Requests
         *
         * org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=Hits
         * org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=Requests
         *
         * org.apache.cassandra.metrics:type=Cache,scope=ChunkCache,name=Misses
         * org.apache.cassandra.metrics:type=Cache,scope=ChunkCache,name=Requests
         *
         * */

        Number cacheKeyHits = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=Hits", "Count" );
        Number cacheKeyRequests = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=Requests", "Count" );

        // Each cache counter's Count is posted through delta under its own path. A null reading
        // posts nothing for that counter and leaves its lastNum entry unchanged.
        if( cacheKeyHits != null ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/cache/key/hits", VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/cache/key/hits", cacheKeyHits.doubleValue(), lastNum ) );
        if( cacheKeyRequests != null ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/cache/key/requests", VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/cache/key/requests", cacheKeyRequests.doubleValue(), lastNum ) );

        Number cacheCounterHits = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=Hits", "Count" );
        Number cacheCounterRequests = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=Requests", "Count" );

        if( cacheCounterHits != null ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/cache/counter/hits", VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/cache/counter/hits", cacheCounterHits.doubleValue(), lastNum ) );
        if( cacheCounterRequests != null ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/cache/counter/requests", VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/cache/counter/requests", cacheCounterRequests.doubleValue(), lastNum ) );

        Number cacheRowHits = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=Hits", "Count" );
        Number cacheRowRequests = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=Requests", "Count" );

        if( cacheRowHits != null ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/cache/row/hits", VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/cache/row/hits", cacheRowHits.doubleValue(), lastNum ) );
        if( cacheRowRequests != null ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/cache/row/requests", VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/cache/row/requests", cacheRowRequests.doubleValue(), lastNum ) );

        Number cacheChunkMisses = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Cache,scope=ChunkCache,name=Misses", "Count" );
        Number cacheChunkRequests = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Cache,scope=ChunkCache,name=Requests", "Count" );

        if( cacheChunkMisses != null ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/cache/chunk/miss", VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/cache/chunk/miss", cacheChunkMisses.doubleValue(), lastNum ) );
        if( cacheChunkRequests != null ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/client/cache/chunk/requests", VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/client/cache/chunk/requests", cacheChunkRequests.doubleValue(), lastNum ) );

        // The storage exception Count goes through delta, so the series shows exceptions raised
        // between passes rather than the running total.
        Number count = (Number) ijmxService.getAttribute( "org.apache.cassandra.metrics:type=Storage,name=Exceptions", "Count" );
        if( count != null ) iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/storage/exceptions", VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/storage/exceptions", count.doubleValue(), lastNum ) );

        // Pending, active and blocked task results are gathered into one collection, so one loop
        // can post them all as gauges.
        Collection<JMXResult> tasks = new ArrayDeque<>();
        Collection<JMXResult> pendingTasks = ijmxService.queryJMX( "org.apache.cassandra.metrics:type=ThreadPools,path=request,scope=*,name=PendingTasks", (String) null, "Value" );
        // Only the pending query result is null-checked before addAll.
        if( pendingTasks != null ) tasks.addAll( pendingTasks );
        Collection<JMXResult> activeTasks = ijmxService.queryJMX( "org.apache.cassandra.metrics:type=ThreadPools,path=request,scope=*,name=ActiveTasks", (String) null, "Value" );
        tasks.addAll( activeTasks );
        // Blocked tasks are requested by Count, while the other two use Value; the loop below
        // therefore looks up both attributes.
        Collection<JMXResult> blockedTasks = ijmxService.queryJMX( "org.apache.cassandra.metrics:type=ThreadPools,path=request,scope=*,name=CurrentlyBlockedTasks", (String) null,
                "Count" );
        tasks.addAll( blockedTasks );

        // Each result is posted under tasks/<scope>/<name>, matching the ids built in startSeries
        // for stages such as ReadStage or MutationStage.
        for( JMXResult task : tasks ) {
            // Results whose object name does not fully match REQUEST_TASK_PATTERN are skipped.
            Matcher matcher = REQUEST_TASK_PATTERN.matcher( task.getObjectName() );
            if( !matcher.matches() ) continue;

            String scope = matcher.group( 1 );
            String name = matcher.group( 2 );

            // Value is tried first and Count second, which covers both the Value-based and the
            // Count-based queries above.
            Object value = getFirstAttribute( task, "Value", "Count" );
            if( value == null || !(value instanceof Number) ) continue;

            // Posted as a raw gauge, with no delta.
            iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/tasks/" + makeSafe( scope ) + "/" + makeSafe( name ), ((Number) value).doubleValue() );
        }

        // Completed tasks are handled apart from the other three because they are posted as
        // changes through delta rather than as raw values.
        Collection<JMXResult> completeTasks = ijmxService.queryJMX( "org.apache.cassandra.metrics:type=ThreadPools,path=request,scope=*,name=CompletedTasks", (String) null, "Value" );

        // A null result skips the loop altogether.
        if( completeTasks != null ) {
            for( JMXResult completeTask : completeTasks ) {
                Matcher matcher = REQUEST_TASK_PATTERN.matcher( completeTask.getObjectName() );
                if( !matcher.matches() ) continue;

                String scope = matcher.group( 1 );
                String name = matcher.group( 2 );

                // Only Value is read here, since that is the one attribute this query requested.
                Object value = completeTask.getAttribute( "Value" );
                if( value == null || !(value instanceof Number) ) continue;

                // The delta key is the same tasks/<scope>/<name> path it posts to, giving each
                // stage its own entry in lastNum.
                iMetricStore.post( "/com/valbevan/fusionreactor/cassandra/tasks/" + makeSafe( scope ) + "/" + makeSafe( name ),
                        VertxSampler.delta( "/com/valbevan/fusionreactor/cassandra/tasks/" + makeSafe( scope ) + "/" + makeSafe( name ), ((Number) value).doubleValue(),
                                lastNum ) );
            }
        }

    }

    /**
     * Returns the first non-null attribute in key order, or null when none is set or no keys are
     * given. For example, keys ("Count", "Value") with Count 12 return 12 without reading Value.
     */
    private Object getFirstAttribute( final JMXResult result, final String... keys ) {
        for( String key : keys ) {
            Object attribute = result.getAttribute( key );
            if( attribute != null ) return attribute;
        }
        return null;
    }


    /**
     * Builds six NumericSeries for one keyspace: live and total disk use, their changes, and read
     * and write latency. The ids are exactly the paths posted in sample. It is called for each
     * keyspace on every pass, so all six series are constructed again each time rather than
     * checked first.
     */
    private void checkOrCreateForKeyspace( final String keyspace ) {
        NumericSeries iSeries;

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/LiveDiskSpaceUsed",
                "Cassandra - Live Disk Space - " + keyspace, "Live Disk Space", "", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/TotalDiskSpaceUsed",
                "Cassandra - Total Disk Space - " + keyspace, "Total Disk Space Used", "", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/LiveDiskSpaceChange",
                "Cassandra - Live Disk Space Change - " + keyspace, "Live Disk Space Change", "", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/keyspace/" + keyspace + "/TotalDiskSpaceChange",
                "Cassandra - Total Disk Space Change - " + keyspace, "Total Disk Space Change", "", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        // The id puts the keyspace last, after read/latency/, matching the path posted in sample's
        // per-keyspace read block.
        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/keyspace/read/latency/" + keyspace,
                "Cassandra - Read Latency - " + keyspace, "Read Latency", "", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/keyspace/write/latency/" + keyspace,
                "Cassandra - Write Latency - " + keyspace, "Write Latency", "", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );
    }

    /**
     * Supplies the injected log service to GenericJMXSampler.
     */
    @Override
    protected LogService getLogger() {
        return logService;
    }

    /**
     * Supplies the injected JMX service to GenericJMXSampler.
     */
    @Override
    protected IJMXService getJMXService() {
        return ijmxService;
    }

    /**
     * Builds the fixed series whose ids match the non-keyspace paths posted in sample. Each block
     * creates one series, enables numeric aggregators and sets dynamic scaling, and most also set
     * a scale minimum of 0.
     */
    @Override
    protected void startSeries() throws Exception {
        NumericSeries iSeries;

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/commitlog/disk/activesize", "Cassandra Commit Log Active Content Size",
                "CommitLog Active Size", "The current size of the cassandra commit log.", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/commitlog/disk/disksize", "Cassandra Commit Log Disk Content Size",
                "CommitLog Disk Size", "The current size on disk of the cassandra commit log.", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );


        // This series and the next one set no scale minimum, unlike every other series built here.
        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/commitlog/change/activesize", "Cassandra - Active Size Change", "Active Size Change", "", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/commitlog/change/disksize", "Cassandra - Disk Size Change", "Disk Size Change", "", "bytes" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleDynamic( true );


        // Commit-log series ids end in names that makeSafe is expected to produce from the cut
        // MBean names, such as CompletedTasks.
        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/CompletedTasks", "Cassandra Commit Log Completed Task", "CommitLog Completed Task",
                "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/PendingTasks", "Cassandra Commit Log Pending Tasks",
                "CommitLog Pending Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/WaitingOnCommit", "Cassandra Commit Log Waiting On Commit",
                "Waiting On Commit", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/WaitingOnSegmentAllocation",
                "Cassandra Commit Log Waiting On Segment Allocation", "Waiting On Segment Allocation", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        // These four compaction ids pair with sample's compaction loop, where BytesCompacted,
        // CompletedTasks and TotalCompactionsCompleted are posted as changes and PendingTasks as a
        // raw value.
        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/compaction/BytesCompacted", "Cassandra Bytes Compacted",
                "Bytes Compacted", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/compaction/CompletedTasks", "Cassandra Completed Compaction Tasks",
                "Completed Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/compaction/PendingTasks", "Cassandra Pending Compaction Tasks",
                "Pending Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/compaction/TotalCompactionsCompleted", "Cassandra - Compactions Completed",
                "Compactions Completed", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/read/Failures",
                "Cassandra - Read Failures", "Read Failures", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/read/Latency",
                "Cassandra - Read Latency", "Read Latency", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/read/Timeouts",
                "Cassandra - Read Timeouts", "Read Timeouts", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/read/Unavailables",
                "Cassandra - Read Unavailable", "Read Unavailable", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );


        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/write/Failures",
                "Cassandra - Write Failures", "Write Failures", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/write/Latency",
                "Cassandra - Write Latency", "Write Latency", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/write/Timeouts",
                "Cassandra - Write Timeouts", "Write Timeouts", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/write/Unavailables",
                "Cassandra - Write Unavailable", "Write Unavailable", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/storage/exceptions",
                "Cassandra - Storage Exceptions", "Storage Exceptions", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/cache/key/hits",
                "Cassandra - Cache Key Hits", "Cache Key Hits", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/cache/key/requests",
                "Cassandra - Cache Key Requests", "Cache Key Requests", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/cache/counter/hits",
                "Cassandra - Cache Counter Hits", "Cache Counter Hits", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/cache/counter/requests",
                "Cassandra - Cache Counter Requests", "Cache Counter Requests", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/cache/row/hits",
                "Cassandra - Cache Row Hits", "Cache Row Hits", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/cache/row/requests",
                "Cassandra - Cache Row Requests", "Cache Row Requests", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/cache/chunk/requests",
                "Cassandra - Cache Chunk Requests", "Cache Chunk Requests", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/client/cache/chunk/miss",
                "Cassandra - Cache Chunk Misses", "Cache Chunk Misses", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );


        // Thread-pool series follow the tasks/<scope>/<name> layout from sample, with four names
        // for each of the five stages: RequestResponseStage, MutationStage, CounterMutationStage,
        // ReadRepairStage and ReadStage.
        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/RequestResponseStage/PendingTasks",
                "Cassandra - RequestResponseStage PendingTasks", "Pending Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/RequestResponseStage/ActiveTasks",
                "Cassandra - RequestResponseStage ActiveTasks", "Active Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/RequestResponseStage/CurrentlyBlockedTasks",
                "Cassandra - RequestResponseStage/CurrentlyBlockedTasks", "Currently Blocked Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/RequestResponseStage/CompletedTasks",
                "Cassandra - RequestResponseStage/CompletedTasks", "Completed Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );




        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/MutationStage/PendingTasks",
                "Cassandra - MutationStage PendingTasks", "Pending Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/MutationStage/ActiveTasks",
                "Cassandra - MutationStage ActiveTasks", "Active Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/MutationStage/CurrentlyBlockedTasks",
                "Cassandra - MutationStage/CurrentlyBlockedTasks", "Currently Blocked Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/MutationStage/CompletedTasks",
                "Cassandra - MutationStage/CompletedTasks", "Completed Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );





        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/CounterMutationStage/PendingTasks",
                "Cassandra - CounterMutationStage PendingTasks", "Pending Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/CounterMutationStage/ActiveTasks",
                "Cassandra - CounterMutationStage ActiveTasks", "Active Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/CounterMutationStage/CurrentlyBlockedTasks",
                "Cassandra - CounterMutationStage/CurrentlyBlockedTasks", "Currently Blocked Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/CounterMutationStage/CompletedTasks",
                "Cassandra - CounterMutationStage/CompletedTasks", "Completed Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );




        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/ReadRepairStage/PendingTasks",
                "Cassandra - ReadRepairStage PendingTasks", "Pending Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/ReadRepairStage/ActiveTasks",
                "Cassandra - ReadRepairStage ActiveTasks", "Active Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/ReadRepairStage/CurrentlyBlockedTasks",
                "Cassandra - ReadRepairStage/CurrentlyBlockedTasks", "Currently Blocked Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/ReadRepairStage/CompletedTasks",
                "Cassandra - ReadRepairStage/CompletedTasks", "Completed Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );





        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/ReadStage/PendingTasks",
                "Cassandra - ReadStage PendingTasks", "Pending Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/ReadStage/ActiveTasks",
                "Cassandra - ReadStage ActiveTasks", "Active Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/ReadStage/CurrentlyBlockedTasks",
                "Cassandra - ReadStage/CurrentlyBlockedTasks", "Currently Blocked Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );

        iSeries = new NumericSeries( "/com/valbevan/fusionreactor/cassandra/tasks/ReadStage/CompletedTasks",
                "Cassandra - ReadStage/CompletedTasks", "Completed Tasks", "", "#" );
        iSeries.enableNumericAggregators();
        iSeries.setScaleMinimum( 0 );
        iSeries.setScaleDynamic( true );


    }

    /**
     * Bind method for the log service reference; it replaces whatever instance was held before.
     */
    protected void bindLogService( final LogService logService ) {
        this.logService = logService;
    }

    /**
     * Clears the field only when the unbound instance is the one currently held, so a late unbind
     * of an old instance does not wipe a newer binding.
     */
    protected void unbindLogService( final LogService service ) {
        if( this.logService == service ) {
            this.logService = null;
        }
    }

    /**
     * Bind method for the JMX service reference; it replaces whatever instance was held before.
     */
    protected void bindIjmxService( final IJMXService ijmxService ) {
        this.ijmxService = ijmxService;
    }

    /**
     * Same identity check as unbindLogService: a mismatched instance leaves the current service in
     * place.
     */
    protected void unbindIjmxService( final IJMXService service ) {
        if( this.ijmxService == service ) {
            this.ijmxService = null;
        }
    }
}
