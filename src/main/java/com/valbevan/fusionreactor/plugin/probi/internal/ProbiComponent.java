package com.valbevan.fusionreactor.plugin.probi.internal;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.plugin.probi.IProbiAvailabilityHook;
import com.valbevan.fusionreactor.plugin.probi.IProbiInfomation;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.probi.internal.samplers.transaction.GenericTransactionSampler;
import com.valbevan.fusionreactor.plugin.toolkit.thread.DriftAwareThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * This is the OSGi DS component that controls the registration of all the 
 * available samplers.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Reference(name = "samplers", referenceInterface = ISampler.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC, bind = "bindSampler", unbind = "unbindSampler")
@Service({IProbiAvailabilityHook.class, IProbiInfomation.class})
public class ProbiComponent implements EventHandler,IProbiAvailabilityHook, IProbiInfomation {
	
	static final String TIMER_NAME = "FusionReactor APM/Metro - Metrics Gathering Timer"; // used for naming the threads used by the probes.
	//Probi Time
	private static final boolean ENABLE_PROBI_SAMPLER = Boolean.parseBoolean(System.getProperty("fr.probi.enabled", "true")); //Used to stop Probi sampling.
	// Read once at class load, so later changes to the property have no effect. The value must
	// parse as a long.
	static final long SAMPLER_TIME = Long.valueOf(System.getProperty("frprobitime", "1000")); //how often in ms samples are taken
	private DriftAwareThread samplerThread;
	
	// The holder of the active samplers.
	List<ISampler> samplers = Collections.synchronizedList(new ArrayList<ISampler>());
	// Prefix that SamplerLogger writes after the millisecond time on every sampler log line. Built
	// in activate.
	private String logString;
	// Holds the execution-time aggregate read by getAggregateInformation. Null until startSamplers
	// runs with sampling enabled.
	private SamplerTask samplerTask;
	
	//
	// Required dependencies
	//
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ITransit transit;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IFusionLoggerService logger;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private LogService logService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService metroService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IFRRequestQueue queue;

	// the OSGi context
	private ComponentContext context;
	
	// The registration
	private ServiceRegistration eventListener;
	
	// The excluded flavours.
	private ArrayList<String> excludes;

	// Simple wrapper for the logger.
	private ProbiLogger probiLogger;
	
	/**
	 * This is called as samplers are registered. That is when the bundle starts 
	 * up and registers both the plugin and the samplers.
	 * <p>
	 * This is a equivalent of the <code>spring</code> method injection model.
	 * <p>
	 * The <code>bindSampler</code> and <code>unbindSampler</code> are used as 
	 * the handler for a <code>ISampler</code> service registration event.
	 * 
	 * @param sampler the now available sampler
	 */
	protected void bindSampler(ISampler sampler) {
		// Samplers registered by buildFluid reach this list through DS, because the component
		// references every ISampler service.
		samplers.add(sampler);
	}
	
	/**
	 * This is called as samplers are unregistered. That is when the bundle is 
	 * stopping and unregisters both the plugin and the samplers.
	 * <p>
	 * This is a equivalent of the <code>spring</code> method injection model.
	 * <p>
	 * The <code>bindSampler</code> and <code>unbindSampler</code> are used as 
	 * the handler for a <code>ISampler</code> service registration event.
	 * 
	 * @param sampler the sampler to be made unavailable
	 */
	protected void unbindSampler(ISampler sampler) {
		// Removing a sampler that is not in the list does nothing.
		samplers.remove(sampler);
	}
	
	/**
	 * This method is called when all the necessary services are available and the
	 * OSGi bundle has started.
	 * <p>
	 * This will start the <code>MetricGatherer</code> thread along with the 
	 * inbuilt samplers for probes.
	 * @param context the component context retrieved from OSGi
	 *
	 */
	protected void activate(final ComponentContext context) {
		// Must be stored before buildFluid runs, since buildFluid registers samplers through this
		// context's bundle context.
		this.context = context;
		
		probiLogger = new ProbiLogger(logger);
		
		probiLogger.info("==============================");
		probiLogger.info("Starting probes.");
		probiLogger.info("Starting samplers at interval "+SAMPLER_TIME);
		
		long startTime = configuration.getLongValue("server.start.time");
		
		// For a start time of 12345 this gives " 4 12345 ". The trailing char is appended as a
		// character, not as a number.
		logString = " "+4+" "+startTime +' ';
		probiLogger.info("Using log text: " + logString);
		
		NumericSeries ms = new NumericSeries("/com/valbevan/fusionreactor/probi/execution/time", "Probi Execution Times", "Probi Times",
				"This series contains the execution times for the probe sub system.", "ms");
		ms.enableNumericAggregators();
		ms.setScaleDynamic(true);
		
		buildExcludes();
		
		// JDBCRequest, All Transactions and Root Transactions get samplers only here.
		// buildFluidSampler skips every excluded flavour, so later events never create samplers
		// for them.
		for (String exclude: excludes){
			if(!exclude.equals("WebRequest") && !exclude.equals("uem-net") && !exclude.equals("uem-web"))
				buildFluid(exclude);
		}

		// Listening for newFlavour starts before the current flavours are read. Flavours added
		// while the startup loop runs are therefore still received.
		Dictionary<String,Object> props = new Hashtable<>();
		props.put("event.topics", "newFlavour");
		eventListener = context.getBundleContext().registerService(EventHandler.class.getName(), this, props);
		probiLogger.info("Registered event handler.");
		
		Set<String> flavors = transit.getFlavors((short) 15);
		probiLogger.info("Registering current flavours...");
		for (String flavor: flavors){
			probiLogger.info("Startup flavour: " + flavor);
			buildFluidSampler(flavor);
		}
		
		// Started last, once the startup samplers have been registered.
		startSamplers();

		probiLogger.info("Probes started.");
		probiLogger.info("==============================");
	}
	
	/**
	 * This method is called to get the list of excluded flavours. These are flavours
	 * which rely on specific agents to participate in sampling. 
	 */
	private void buildExcludes()
	{
		excludes = new ArrayList<String>();
		excludes.add("WebRequest");
		excludes.add("JDBCRequest");
		excludes.add("uem-web");
		excludes.add("uem-net");
		excludes.add("All Transactions");
		excludes.add("Root Transactions");
		
	}
	
	/**
	 * This will start the sampler to be executed. 
	 * 
	 * The sampler is created with the necessary dependencies.
	 */
	private void startSamplers() {
		if (ENABLE_PROBI_SAMPLER) {
			// The samplers list is shared rather than copied, so later bind and unbind calls are
			// seen by the task. The MetricStore starts with no timestamp, and each run sets one
			// before sampling.
			samplerTask = new SamplerTask(probiLogger, samplers, new SamplerLogger(logger, logString), new MetricStore(metroService.service(), probiLogger));
			// Runs samplerTask every SAMPLER_TIME milliseconds, 1000 by default.
			samplerThread = new DriftAwareThread(TIMER_NAME, samplerTask, SAMPLER_TIME);
			samplerThread.start();
		}
	}
	
	/**
	 * This method is called when all the necessary services are no longer 
	 * available and the OSGi bundle has stopped.
	 * <p>
	 * This will stop the <code>MetricGatherer</code> thread along with its own
	 * inbuilt samplers for probes.
	 * @param context the component context retrieved from OSGi
	 *
	 */
	protected void deactivate(ComponentContext context) {
		probiLogger.info("==============================");
		probiLogger.info("Shutting down probes.");
		// Unregistered first, so no new flavour samplers are built during shutdown.
		if (eventListener != null)
			eventListener.unregister();
		
		// The timer is stopped before the samplers are unregistered.
		stopSamplers();
		
		probiLogger.info("Unregisterring samplers.");
		// Iterates over a copy, because unregisterService can lead to unbindSampler removing
		// entries from samplers during the loop.
		ArrayList<ISampler> tmp = new ArrayList<ISampler>(samplers);
		for(ISampler sampler : tmp) {
			sampler.unregisterService();
		}
		
		probiLogger.info("Probes shutdown.");
		probiLogger.info("==============================");
	}
	
	/**
	 * This will stop the sampler from executing.
	 */
	private void stopSamplers() {
		probiLogger.info("Stopping timer.");
		// Null when fr.probi.enabled is false, since startSamplers then creates no thread.
		if(samplerThread != null) {
			samplerThread.stopTask();
		}
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * This handles the event that is fired when new flavours are added.
	 */
	@Override
	public void handleEvent(Event event) {
		// The flavour property has to be present, because excluded() calls equals on it.
		String flavour = (String) event.getProperty("flavour");
		buildFluidSampler(flavour);
	}
	
	/**
	 * This instantiates a new Generic transaction sampler for the supplied 
	 * flavour.
	 * 
	 * The generic sampler will be registered with the OSGi service manged.
	 * @param flavour the flavour that is to be traced.
	 */
	private void buildFluidSampler(String flavour){
		probiLogger.log("Received new flavour event: " + flavour);
		// Static flavours are skipped here. activate builds the ones it needs directly through
		// buildFluid.
		if (excluded(flavour))
		{
			probiLogger.debug("Flavour is a static type.");
			return;// This is already being sampled by this bundle.
		}
		probiLogger.debug("Starting sampler for new flavour: " + flavour);
		
		buildFluid(flavour);
	}
	
	/**
	 * This will request the register the supplied flavour with the OSGi services.
	 * <p>
	 * This allows the service to add the newly created sampler to the available
	 * samplers.
	 * <p> 
	 * The <code>bindsampler</code> and <code>unbindsampler</code> is called as 
	 * part of the running of this method.
	 * @param flavour the flavour that is to be registered as a sampler
	 */
	private void buildFluid(String flavour){
		// Each call creates and registers a new sampler, so a flavour received twice gets two
		// samplers.
		GenericTransactionSampler sampler = new GenericTransactionSampler(metroService.service(), transit, queue, flavour);
		// Registration leads DS to call bindSampler, which adds the sampler to the sampled list.
		ServiceRegistration serviceRegistration = context.getBundleContext().registerService(ISampler.class.getName(), sampler, null);
		sampler.setRegistration(serviceRegistration);
	}
	
	/**
	 * This method is used to check if the supplied flavour should be supplied to the
	 * <code>GenericFlavorSampler</code>.
	 * <p>
	 * As some flavours are already being sample by their relevant samplers.
	 * @param flavour the flavour to be checked.
	 * @return <code>true</code> if the flavour is excluded <code>false</code> otherwise.
	 */
	private boolean excluded(String flavour){
		// Matching is exact and case sensitive.
		for (String exclude: excludes){
			if (flavour.equals(exclude))
				return true;
		}
		return false;
	}
	
	public AggregatePackage getAggregateInformation(){
		// An empty package is returned before sampling starts or when fr.probi.enabled is false.
		// Otherwise a new package is built from the live aggregate.
		if (samplerTask == null)
			return new AggregatePackage();
		return new AggregatePackage(samplerTask.getAggregate());
	}
	
	/**
	 * Returns the series registered under the given id, or builds a new
	 * numeric series when none exists yet.
	 * @param id the id to search for 
	 */
	public static Series<?> checkAndBuildSeries(IMetro metro, String id, String longName, String shortName, String description, String unit, boolean aggregates) {
		// Fails at once with the reason, rather than failing later inside getSeries.
		if ( metro == null ) { throw new NullPointerException("A valid metro service is required: IMetro is null"); }
		
		Series<?> series = metro.getSeries(id);
		// A new series is only built and returned here, not added to metro. It starts at scale
		// minimum 0 with a fixed scale.
		if ( series == null ) {
			NumericSeries numericSeries = new NumericSeries(id, longName, shortName, description, unit);
			if(aggregates) {			
				numericSeries.enableNumericAggregators();
			}
			numericSeries.setScaleMinimum(0);
			numericSeries.setScaleDynamic(false);
			
			return numericSeries;
		} else {
			return series;
		}
	}
	
	/******************************************************************************
	 * 																			  * 
	 * 								BIND SECTION								  *	
	 * 																			  *
	 *****************************************************************************/
	
	//Bind Transit
	protected void bindTransit(ITransit transit) {
		// DS binds the mandatory references through these methods. Each unbind clears its field
		// only if the field still holds the instance being removed. A replacement bound before the
		// old one is unbound is therefore kept.
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit) {
		if (this.transit == transit)
			this.transit = null;
	}

	//Bind Logger
	protected void bindLogger(IFusionLoggerService logger) {
		this.logger = logger;
	}

	protected void unbindLogger(IFusionLoggerService service) {
		if (logger == service) {
			logger = null;
		}
	}

	//Bind logservice
	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

	protected void unbindLogService(LogService service) {
		if (logService == service) {
			logService = null;
		}
	}

	//Bind metroservice
	protected void bindMetroService(IMetroService metroService) {
		this.metroService = metroService;
	}

	protected void unbindMetroService(IMetroService service) {
		if (metroService == service) {
			metroService = null;
		}
	}

	//Bind Configuration
	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}
	
	//Bind Queue
	protected void bindQueue(IFRRequestQueue queue) {
		this.queue = queue;
	}

	protected void unbindQueue(IFRRequestQueue queue) {
		if (this.queue == queue) {
			this.queue = null;
		}
	}
}
