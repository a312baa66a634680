// Stand-in for the host agent (the host agent cannot be had): boots Apache Felix with Felix SCR,
// EventAdmin and Log, registers the host's services, loads the probi bundle and drives it from
// commands typed one a line on standard input.
package com.valbevan.host;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.MetroStore;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.capi.metro.IMetroConstants;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.osgi.ISessionTracker;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class Launcher {

    static final String USAGE = "usage: set KEY VALUE | txn FLAVOUR MS [error] | queue N | uem net|web|wr|db MS | wait MS"
            + " | series [PREFIX] | sessions | probi | quit";

    private static final String[] EXPORTS = {
            "com.valbevan.apm.metro.api", "com.valbevan.apm.metro.api.metrics", "com.valbevan.apm.metro.api.osgi",
            "com.valbevan.apm.transit.api", "com.valbevan.apm.transit.txn", "com.valbevan.fusionreactor.capi.log",
            "com.valbevan.fusionreactor.capi.metro", "com.valbevan.fusionreactor.config.osgi",
            "com.valbevan.fusionreactor.config.events", "com.valbevan.fusionreactor.guard.api_extra",
            "com.valbevan.fusionreactor.osgi", "com.valbevan.fusionreactor.plugin.toolkit.thread",
            "com.valbevan.fusionreactor.plugin.toolkit.jmx", "com.valbevan.fusionreactor.plugin.toolkit.utils",
            "com.valbevan.fusionreactor.toolkit", "com.valbevan.fusionreactor.toolkit.thread",
            "com.valbevan.fusionreactor.toolkit.memory", "org.hyperic.sigar", "com.sun.management",
            "org.osgi.service.event;version=1.4.1"};

    private final Properties config;
    private final File bundleJar;
    private Felix felix;
    private Configuration configuration;
    private Transit transit;
    private volatile int queueSize;

    public Launcher(File bundleJar, Properties config) {
        this.bundleJar = bundleJar;
        this.config = config;
    }

    /**
     * The folder beside the launcher's jar (or classes), where the stubs build puts the named
     * folder.
     */
    static File beside(String name) {
        File me = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        return new File(me.getParentFile(), name);
    }

    /**
     * Boots the framework, starts the served bundles and the host's services, then the bundle.
     */
    public void start() throws Exception {
        if (System.getProperty("org.hyperic.sigar.path") == null) {
            System.setProperty("org.hyperic.sigar.path", beside("native").getAbsolutePath());
        }
        if (config.getProperty("server.start.time") == null) {
            config.setProperty("server.start.time", Long.toString(System.currentTimeMillis()));
        }
        Map<String, Object> fc = new HashMap<>();
        fc.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("probi-felix").toString());
        fc.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        fc.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",", EXPORTS));
        felix = new Felix(fc);
        felix.start();
        BundleContext ctx = felix.getBundleContext();

        File[] served = new File(System.getProperty("probi.host.bundles", beside("bundles").getPath())).listFiles((d, n) -> n.endsWith(".jar"));
        if (served == null || served.length == 0) {
            throw new IOException("No served bundles found: build stubs/ first");
        }
        List<Bundle> bundles = new ArrayList<>();
        for (File f : served) {
            bundles.add(ctx.installBundle(f.toURI().toString()));
        }
        for (Bundle b : bundles) {
            b.start();
        }

        configuration = new Configuration(config, this);
        transit = new Transit(this);
        ctx.registerService(IMetroService.class, () -> MetroStore.INSTANCE, null);
        ctx.registerService(IJMXService.class, new JmxService(), null);
        ctx.registerService(ITransit.class, transit, null);
        ctx.registerService(IConfiguration.class, configuration, null);
        ctx.registerService(IFusionLoggerService.class, new FileLogger(new File(System.getProperty("probi.logdir", "logs"))), null);
        ctx.registerService(IFRRequestQueue.class, () -> queueSize, null);

        ctx.installBundle(bundleJar.toURI().toString()).start();
    }

    /**
     * Stops the framework; the components deactivate.
     */
    public void stop() throws Exception {
        felix.stop();
        felix.waitForStop(10000);
    }

    public BundleContext getContext() {
        return felix.getBundleContext();
    }

    /**
     * Sends an EventAdmin event and waits for its handlers.
     */
    void sendEvent(String topic, Map<String, ?> props) {
        BundleContext ctx = felix.getBundleContext();
        ServiceReference<EventAdmin> ref = ctx.getServiceReference(EventAdmin.class);
        if (ref != null) {
            ctx.getService(ref).sendEvent(new Event(topic, props));
            ctx.ungetService(ref);
        }
    }

    /**
     * Runs one command line.
     *
     * @return false on quit
     */
    public boolean command(String line, PrintStream out) throws Exception {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "":
                    return true;
                case "set":
                    if (w.length != 3) break;
                    configuration.set(w[1], w[2], getContext());
                    return true;
                case "txn":
                    if (w.length < 3 || w.length > 4 || (w.length == 4 && !w[3].equals("error"))) break;
                    transit.start(w[1], Long.parseLong(w[2]), w.length == 4);
                    return true;
                case "queue":
                    if (w.length != 2) break;
                    queueSize = Integer.parseInt(w[1]);
                    return true;
                case "uem":
                    if (w.length != 3 || !Arrays.asList("net", "web", "wr", "db").contains(w[1])) break;
                    uem(w[1], Long.parseLong(w[2]));
                    return true;
                case "wait":
                    if (w.length != 2) break;
                    Thread.sleep(Long.parseLong(w[1]));
                    return true;
                case "series":
                    if (w.length > 2) break;
                    series(w.length == 2 ? w[1] : "", out);
                    return true;
                case "sessions":
                    if (w.length != 1) break;
                    sessions(out);
                    return true;
                case "probi":
                    if (w.length != 1) break;
                    probi(out);
                    return true;
                case "quit":
                    return false;
                default:
            }
        } catch (NumberFormatException e) {
            // a bad number: usage below
        }
        out.println(USAGE);
        return true;
    }

    private void uem(String kind, long ms) {
        String id = "/com/valbevan/fusionreactor/uem/all/" + kind + "/metric/hold";
        synchronized (IMetroConstants.UEM_SYNC) {
            if (MetroStore.INSTANCE.getSeries(id) == null) {
                new NumericSeries(id, "UEM - " + kind, kind, "UEM timings as received.", "ms");
            }
            MetroStore.INSTANCE.post(id, new NumericMetric(ms, System.currentTimeMillis()));
        }
    }

    private void series(String prefix, PrintStream out) {
        for (Series<?> s : MetroStore.INSTANCE.all()) {
            if (s.getId().startsWith(prefix)) {
                out.println(String.format(Locale.ENGLISH, "%s count=%d latest=%s mean=%.3f", s.getId(), s.getCount(), s.getLatest(), s.getMean()));
            }
        }
    }

    private void sessions(PrintStream out) {
        BundleContext ctx = getContext();
        ServiceReference<ISessionTracker> ref = ctx.getServiceReference(ISessionTracker.class);
        if (ref == null) {
            out.println("no session tracker");
            return;
        }
        ISessionTracker t = ctx.getService(ref);
        try {
            t.capture();
        } catch (Throwable e) {
            out.println("capture failed: " + e);
        }
        out.println("sessions total=" + t.getTotalCount() + " active=" + t.getActive() + " created=" + t.getCreated()
                + " destroyed=" + t.getDestroyed() + " rejected=" + t.getRejected());
        for (String app : t.getApplicationNames()) {
            out.println("app " + app + " total=" + t.getTotalCount(app) + " active=" + t.getActive(app) + " created=" + t.getCreated(app)
                    + " destroyed=" + t.getDestroyed(app) + " rejected=" + t.getRejected(app));
        }
        ctx.ungetService(ref);
    }

    private void probi(PrintStream out) throws Exception {
        BundleContext ctx = getContext();
        out.println("availability hook: " + (ctx.getAllServiceReferences("com.valbevan.fusionreactor.plugin.probi.IProbiAvailabilityHook", null) != null));
        ServiceReference<?>[] refs = ctx.getAllServiceReferences("com.valbevan.fusionreactor.plugin.probi.IProbiInfomation", null);
        if (refs == null) {
            out.println("no execution-time info");
            return;
        }
        ServiceReference<?> ref = refs[0];
        Object info = ctx.getService(ref);
        AggregatePackage p = (AggregatePackage) info.getClass().getMethod("getAggregateInformation").invoke(info);
        out.println(String.format(Locale.ENGLISH, "execution times: count=%d mean=%.3f ms", p.getCount(), p.getMean()));
        ctx.ungetService(ref);
    }

    /**
     * Arguments: the bundle jar, then an optional properties file of configuration values.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java -jar probi-host-stubs.jar BUNDLE.jar [CONFIG.properties]");
            System.exit(2);
        }
        Properties config = new Properties();
        if (args.length == 2) {
            try (InputStream in = new FileInputStream(args[1])) {
                config.load(in);
            }
        }
        Launcher host = new Launcher(new File(args[0]), config);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && host.command(line, System.out)) {
            // next command
        }
        host.stop();
        System.exit(0);
    }
}
