/*
 * Writes one "cputhread" log line per live thread with CPU and user time, blocked and waited
 * counts and times, lock details and state. Each line also carries the change in those values
 * since that thread's previous sample. Activation registers an event handler on "threadLogging"
 * and registers as an ISampler only if "mbean.cpu" is true; events carrying that property switch
 * registration on or off. isTime stores the timestamp that sample stamps onto every capture, so it
 * must run before sample. sample then swaps in a new map of the threads it saw, which becomes the
 * baseline for the next run.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.logSamplers;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.toolkit.StringUtils;
import com.valbevan.fusionreactor.toolkit.thread.ThreadMXBeanUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This class samples per-thread CPU data
 * and sends cputhread.log series data
 *
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class ThreadLogSampler implements ISampler, EventHandler {

    /**
     * Holds one capture of one thread. Only the three-argument constructor fills the deltas, so a
     * thread's first logged line shows zero for every delta.
     */
    private static final class ThreadData {
        private ThreadInfo info;
        private long captureTime = 0;
        private long cpuTime = 0;
        private long cpuTimeDelta = 0;
        private long userTime = 0;
        private long userTimeDelta = 0;
        private long blockedCountDelta = 0;
        private long blockedTimeDelta = 0;
        private long waitedCountDelta = 0;
        private long waitedTimeDelta = 0;
        private long captureDelta = 0;

        /**
         * Create threadInfo object, with a captureTime
         */
        private ThreadData( long threadId, long captureTime ) {
            // getThreadInfo returns null for a thread that has ended. The CPU and user time calls
            // return -1 in that case or when thread time measurement is disabled.
            info = ManagementFactory.getThreadMXBean().getThreadInfo( threadId );
            this.captureTime = captureTime;
            cpuTime = ManagementFactory.getThreadMXBean().getThreadCpuTime( threadId );
            userTime = ManagementFactory.getThreadMXBean().getThreadUserTime( threadId );
        }

        /**
         * Create threadInfo, with capture time and comparing with previous ThreadInfo.
         */
        ThreadData( long threadId, long captureTime, ThreadData previous ) {
            this( threadId, captureTime );
            this.cpuTimeDelta = this.cpuTime - previous.cpuTime;
            this.userTimeDelta = this.userTime - previous.userTime;
            // If the previous capture was stamped 10000 and this one 35000, captureDelta is 25000,
            // in whatever unit the caller passes to isTime.
            this.captureDelta = captureTime - previous.captureTime;

            // Blocked and waited deltas need both snapshots. If either is missing they stay 0,
            // while the CPU and user deltas are still computed.
            if ( info != null && previous.info != null ) {
                this.blockedCountDelta = info.getBlockedCount() - previous.info.getBlockedCount();
                this.blockedTimeDelta = info.getBlockedTime() - previous.info.getBlockedTime();
                this.waitedCountDelta = info.getWaitedCount() - previous.info.getWaitedCount();
                this.waitedTimeDelta = info.getWaitedTime() - previous.info.getWaitedTime();
            }
        }

        /**
         * Retrive String of the object formated.
         * @return {@link String}
         */
        public String toString() {
            // A thread that ended before its info was read has no line text, so null is returned.
            if ( info == null ) {
                return null;
            }
            // The line contains the quoted name, id, CPU and user times, and their deltas. Next
            // come blocked count and time with their deltas, lock name, owner id and owner name,
            // then waited count and time with their deltas. It ends with the state and the capture
            // delta.
            return StringUtils.toLogQuotedString( info.getThreadName() ) + ' '
                    +
                    info.getThreadId() + ' '
                    +
                    this.cpuTime + ' '
                    +
                    this.userTime + ' '
                    +
                    this.cpuTimeDelta + ' '
                    +
                    this.userTimeDelta + ' '

                    + info.getBlockedCount() + ' '
                    +
                    info.getBlockedTime() + ' '
                    +
                    this.blockedCountDelta + ' '
                    +
                    this.blockedTimeDelta + ' '
                    +
                    StringUtils.toLogString( info.getLockName() ) + ' '
                    +
                    info.getLockOwnerId() + ' '
                    +
                    StringUtils.toLogString( info.getLockOwnerName() ) + ' '
                    +
                    info.getWaitedCount() + ' '
                    +
                    info.getWaitedTime() + ' '
                    +
                    this.waitedCountDelta + ' '
                    +
                    this.waitedTimeDelta + ' '
                    + info.getThreadState().toString() + ' '
                    +
                    this.captureDelta;
        }
    }

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IConfiguration configuration;

    private ServiceRegistration serviceRegistry;
    private int count = 0;
    /**
     * Keyed by thread id. Each sample replaces the map with the live threads' entries so the next
     * sample can compute deltas from them; ended threads are dropped.
     */
    private Map<Long, ThreadData> threadDataMap;
    private ComponentContext context;
    /**
     * Written by isTime and read by sample, which uses the timestamp of the most recent isTime
     * call.
     */
    private long now;
    private ServiceRegistration serviceRegistrationEventHandler;

    protected void activate( ComponentContext context ) {
        this.context = context;
        // add this for the event listeners
        final Dictionary<String, Object> props = new Hashtable<String, Object>();
        props.put( EventConstants.EVENT_TOPIC, "threadLogging" );
        props.put( "Service Name", getClass().getName() );
        serviceRegistrationEventHandler = context.getBundleContext().registerService(
                EventHandler.class.getName(),
                this, props );

        // Unlike the memory sampler, no default is given for this setting here.
        final boolean active = configuration.getBooleanValue( "mbean.cpu" );
        if ( active ) {
            registerService();
        }
    }

    /**
     * The sampler registers only when the management API is available, dropping a registration it
     * already holds. A fresh map is created each time, so re-enabling restarts all deltas from zero.
     */
    public void registerService() {
        // When the management API is unavailable, nothing is registered, an error is printed and
        // the existing map is left as it was.
        if ( ThreadMXBeanUtil.isManagementAvailable() ) {
            unregisterService();
            serviceRegistry = context.getBundleContext().registerService( ISampler.class.getName(), this, null );
            threadDataMap = new HashMap<Long, ThreadData>();
        } else {
            System.err.println( "Class: java.lang.management.ManagementFactory is not available" );
        }

    }

    protected void deactivate( ComponentContext context ) {
        try{
            if ( serviceRegistrationEventHandler != null ) serviceRegistrationEventHandler.unregister();
        } catch ( IllegalStateException e ) {
            // this is already shutdown
        }
        unregisterService();
    }

    @Override
    public void sample( final IMetricStore metricStore, final ISampler.ILogger logger ) throws Exception {
        // sample reads threadDataMap without a null check, so it relies on registerService having
        // created the map before the sampler could be called.
        long threadIds[] = ManagementFactory.getThreadMXBean().getAllThreadIds();
        Map<Long, ThreadData> liveThreads = new HashMap<Long, ThreadData>();
        for ( long threadId : threadIds ) {
            ThreadData data = threadDataMap.get( threadId );
            if ( data == null ) {
                // A thread seen for the first time, or again after re-enabling, gets a record
                // without deltas.
                data = new ThreadData( threadId, now );
            } else {
                data = new ThreadData( threadId, now, data );
            }
            liveThreads.put( threadId, data );
            // A line is logged as soon as each thread is captured, so one sample produces as many
            // lines as there are live thread ids.
            logger.log( "cputhread", data.toString() );
        }
        // The map is replaced rather than updated, which drops threads that were not listed this
        // time and keeps the map from growing with ended threads.
        threadDataMap = liveThreads;
    }

    @Override
    public boolean isTime( final long now ) {
        // The timestamp is stored on every call, including those that return false, so the value
        // used by sample is never stale by more than one call.
        this.now = now;
        count++;
        if ( count == 5 ) {
            count = 0;
            return true;
        }
        return false;
    }

    public void unregisterService() {
        try {
            if ( serviceRegistry != null ) {
                serviceRegistry.unregister();
            }
        } catch ( IllegalStateException e ) {
            // this is already shutdown
        }
    }

    public void handleEvent( Event event ) {
        if ( event.getTopic().equals( "threadLogging" ) ) {
            // this event is for us!
            final String property = (String) event.getProperty( "mbean.cpu" );
            // A missing or non-"true" value disables sampling. Enabling again starts a fresh map,
            // so deltas restart from zero.
            final boolean active = Boolean.valueOf( property );
            if ( active ) {
                registerService();
            } else {
                unregisterService();
            }

        }
    }

    protected void bindConfiguration( IConfiguration configuration ) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration( IConfiguration configuration ) {
        // The field is cleared only when the departing service is the one held, so a replacement
        // bound first is kept.
        if ( this.configuration == configuration ) this.configuration = null;
    }
}
