/*
 * Builds one line for the "resource" log from heap figures, process and system CPU, web and JDBC
 * transaction statistics, average running times and web error counts. Activation always registers
 * an event handler for the "resourceLogging" topic. It registers as an ISampler and creates the
 * two transaction collectors only when "resource.logfile.active" is true. Later events on that
 * topic switch the sampler registration on or off. The web and JDBC collectors persist between
 * samples, and every sample makes both capture before they write. isTime lets sample run on every
 * fifth call.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.logSamplers;

import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.probi.internal.collectors.ICPUCollectorService;
import com.valbevan.fusionreactor.plugin.probi.internal.collectors.TransactionCollector;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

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
 * Provides memory, CPU and request information to log to the resource.log file
 *
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class ResourceLog implements ISampler, EventHandler {

    /**
     * This value is handed to both transaction collectors when init creates them.
     */
    private static final long sampleRate = 5000;
    private int count = 0;
    private ServiceRegistration serviceRegistry;
    private ComponentContext context;
    private ServiceRegistration serviceRegistrationEventHandler;
    /**
     * These are null until init runs, and sample dereferences both. The sampler is registered only
     * on paths that also call init.
     */
    private TransactionCollector webCollector;
    private TransactionCollector jdbcCollector;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected
    IConfiguration configuration;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected
    ITransit transit;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected
    IMetroService metroService;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected
    IFRRequestQueue queue;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected
    ICPUCollectorService cpuCollector;


    /**
     * The event handler is registered before the configuration check, so the topic can turn
     * logging on later even when it starts off.
     */
    protected void activate( ComponentContext context ) {
        this.context = context;

        // add this for the event listeners
        final Dictionary<String, Object> props = new Hashtable<String, Object>();
        props.put( EventConstants.EVENT_TOPIC, "resourceLogging" );
        props.put( "Service Name", getClass().getName() );
        serviceRegistrationEventHandler = context.getBundleContext().registerService(
                EventHandler.class.getName(),
                this, props );

        final boolean active = configuration.getBooleanValue( "resource.logfile.active" );
        if ( active ) {
            registerService();
            init();
        }
    }

    /**
     * Each call replaces both collectors and discards what they had accumulated. handleEvent calls
     * it only while webCollector is still null, so collectors survive being switched off and on
     * again.
     */
    protected void init() {
        webCollector = new TransactionCollector( metroService.service(), transit, queue, "WebRequest", sampleRate );
        jdbcCollector = new TransactionCollector( metroService.service(), transit, queue, "JDBCRequest", sampleRate );
    }

    protected void deactivate( ComponentContext context ) {
        try{
            // The event handler is removed before the sampler, so a late event cannot register the
            // sampler again after it is withdrawn.
            if ( serviceRegistrationEventHandler != null ) serviceRegistrationEventHandler.unregister();
        } catch ( IllegalStateException e ) {
            // this is already shutdown
        }
        unregisterService();
    }

    private void registerService() {
        // a registration already held is dropped first, so the sampler is never registered twice
        unregisterService();
        // add this for the samplers
        serviceRegistry = context.getBundleContext().registerService( ISampler.class.getName(), this, null );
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

    @Override
    public void sample( final IMetricStore metricStore, final ISampler.ILogger logger ) throws Exception {
        // The order of these writes fixes the column layout of a resource log line: MEM, CPU, web
        // figures, JDBC figures, an empty quoted field, RUNNING, then REQERR.
        StringBuilder logString = new StringBuilder();

        writeHeapLog( logString );
        logString.append( ' ' );

        writeCpuLog( logString );
        logString.append( ' ' );

        writeWebRequestLog( logString );
        logString.append( ' ' );

        writeJdbcRequestLog( logString );
        logString.append( " \"\" " );

        writeRunningLog( logString );
        logString.append( ' ' );

        writeErrorLog( logString );

        logger.log( "resource", logString.toString() );
    }

    private void writeRunningLog( StringBuilder builder ) {
        // The same value is passed unchanged to the transit query for both request types.
        short type = 13;
        // Each average is computed by the static TransactionCollector helper from the query
        // result. It is not computed from the collectors held by this class.
        float avgReqRuntime = TransactionCollector.calculateAverageRuntime( transit.query( "WebRequest", type ) );
        float avgJDBCRuntime = TransactionCollector.calculateAverageRuntime( transit.query( "JDBCRequest", type ) );

        builder.append( "RUNNING " );
        builder.append( avgReqRuntime );
        builder.append( ' ' );
        builder.append( avgJDBCRuntime );
    }

    private void writeWebRequestLog( StringBuilder builder ) {
        // Capturing must come before writing, so the logged figures belong to this sample.
        webCollector.capture();
        webCollector.writeLogString( builder );
    }

    private void writeErrorLog( StringBuilder builder ) {
        // Error figures come only from the web collector, which writeWebRequestLog captured
        // earlier in the same sample. Locale.ENGLISH keeps the decimal point a dot whatever the
        // default locale.
        builder.append( String.format( Locale.ENGLISH,
                "REQERR %d %d %.3f %.3f",
                webCollector.getLastErrorCount(),
                webCollector.getErrorCountDelta(),
                webCollector.getErrorDurationDelta(),
                webCollector.getErrorPerSecond() ) );
    }

    private void writeJdbcRequestLog( StringBuilder builder ) {
        jdbcCollector.capture();
        jdbcCollector.writeLogString( builder );
    }

    private void writeCpuLog( StringBuilder builder ) {
        final double process = cpuCollector.getProcessTime();
        final double system = cpuCollector.getSystemTime();
        builder.append( "CPU " );
        // Casting to int truncates toward zero, so a process figure of 12.9 logs 12.
        builder.append( (int) process );
        builder.append( ' ' );
        builder.append( (int) system );
    }

    private void writeHeapLog( StringBuilder builder ) {
        // A new HeapCollector is built for every sample. All sizes are read in kilobytes and cast
        // to long, which drops any fraction.
        HeapCollector heapCollector = new HeapCollector();
        final long max = (long) heapCollector.getMax( HeapCollector.Unit.kiloBytes );
        final long alloc = (long) heapCollector.getAllocated( HeapCollector.Unit.kiloBytes );
        final long used = (long) heapCollector.getUsed( HeapCollector.Unit.kiloBytes );
        final long free = (long) heapCollector.getFree( HeapCollector.Unit.kiloBytes );
        final String usedPercentage = String.format( Locale.ENGLISH, "%.3f", heapCollector.getUsedPercentageDisplay() );

        builder.append( "MEM " );
        builder.append( usedPercentage );
        builder.append( ' ' );
        // The write order is max, used, allocated, free, which differs from the order the values
        // were read.
        builder.append( max );
        builder.append( ' ' );
        builder.append( used );
        builder.append( ' ' );
        builder.append( alloc );
        builder.append( ' ' );
        builder.append( free );
    }

    @Override
    public boolean isTime( final long now ) {
        // Same counter as the other samplers: true on the fifth, tenth and later multiples of five
        // calls.
        count++;
        if ( count == 5 ) {
            count = 0;
            return true;
        }
        return false;
    }

    public void handleEvent( Event event ) {
        if ( event.getTopic().equals( "resourceLogging" ) ) {
            // this event is for us!
            final String property = (String) event.getProperty( "resource.logfile.active" );
            // Boolean.valueOf is true only for "true" in any case. A missing property yields null,
            // which becomes false and unregisters the sampler.
            final boolean active = Boolean.valueOf( property );
            if ( active ) {
                // collectors are only created on activation when logging was already enabled
                if ( webCollector == null ) {
                    init();
                }
                // registerService drops any registration it already holds, so repeated enable
                // events leave one registration.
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
        // bound first is kept. The other unbind methods follow the same rule.
        if ( this.configuration == configuration ) this.configuration = null;
    }

    protected void bindTransit( ITransit transit ) {
        this.transit = transit;
    }

    protected void unbindTransit( ITransit transit ) {
        if ( this.transit == transit ) this.transit = null;
    }

    protected void bindMetroService( IMetroService metroService ) {
        this.metroService = metroService;
    }

    protected void unbindMetroService( IMetroService service ) {
        if ( metroService == service ) metroService = null;
    }

    protected void bindQueue( IFRRequestQueue queue ) {
        this.queue = queue;
    }

    protected void unbindQueue( IFRRequestQueue queue ) {
        if ( this.queue == queue ) this.queue = null;
    }

    protected void bindCpuCollector( ICPUCollectorService cpuCollector ) {
        this.cpuCollector = cpuCollector;
    }

    protected void unbindCpuCollector( ICPUCollectorService service ) {
        if ( cpuCollector == service ) cpuCollector = null;
    }
}
