/*
 * Boots one host with the bundle named by the probi.bundle system property and points the bundle's
 * logs at a folder under target/it-logs that is emptied first. Tests then type host commands, read
 * log files from that folder and read series from the shared MetroStore. The await helpers poll
 * every 50 ms for up to 15 s, and awaitPosts counts from the moment it is called, so a test waits
 * for fresh samples rather than ones already stored. FakeMBean puts JMX attributes into the
 * platform MBeanServer, and a test can change them later through its values map.
 */
package com.valbevan.fusionreactor.plugin.probi;

import com.valbevan.apm.metro.api.MetroStore;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.osgi.framework.Bundle;

/**
 * The built bundle, loaded by the stand-in host from stubs/ as the host agent would load it.
 */
class BootedHost {

    /**
     * Thread name that timerRunning looks for; the tests use its presence to tell whether sampling
     * is running.
     */
    static final String TIMER = "FusionReactor APM/Metro - Metrics Gathering Timer";

    final Launcher host;
    final File logs;

    BootedHost(String name, Properties config) throws Exception {
        logs = new File("target/it-logs/" + name);
        // Files left from an earlier boot are removed so that log() and line counts see only what
        // this boot writes; probi.logdir is set before start() and names the same folder log()
        // reads.
        deleteAll(logs);
        System.setProperty("probi.logdir", logs.getPath());
        host = new Launcher(new File(System.getProperty("probi.bundle")), config);
        host.start();
    }

    private static void deleteAll(File dir) {
        // listFiles gives null for a folder that does not exist yet, and the loop is then skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Types one command; returns what it printed.
     */
    String run(String command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so what the command prints through println is in the buffer before it
        // is decoded as UTF-8.
        host.command(command, new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    Bundle bundle() {
        for (Bundle b : host.getContext().getBundles()) {
            // The bundle is found by symbolic name among all installed bundles; if it is absent,
            // the test fails with an assertion error rather than a null.
            if ("com.valbevan.fusionreactor.plugin.probi".equals(b.getSymbolicName())) {
                return b;
            }
        }
        throw new AssertionError("bundle not installed");
    }

    List<String> log(String name) throws IOException {
        File f = new File(logs, name + ".log");
        // A log not yet created reads as an empty list, so callers can count lines before the
        // first one is written.
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    static Series<?> series(String id) {
        // Returns whatever the store holds, null included; metrics turns a null into an assertion
        // failure, while sum does not check.
        return MetroStore.INSTANCE.getSeries(id);
    }

    /**
     * The values posted to a numeric series, oldest first (at most its history size).
     */
    static List<Double> values(String id) {
        List<Double> list = new ArrayList<>();
        for (NumericMetric m : metrics(id)) {
            list.add(m.getValue().doubleValue());
        }
        return list;
    }

    static List<NumericMetric> metrics(String id) {
        Series<?> s = series(id);
        if (s == null) {
            throw new AssertionError("no series " + id);
        }
        // The cast assumes a numeric series, and the list holds only the metrics the series still
        // keeps.
        return ((NumericSeries) s).getMetrics();
    }

    /**
     * The sum of every value posted to a series, to three decimals.
     */
    static double sum(String id) {
        Series<?> s = series(id);
        // Mean times count gives the total, and rounding to thousandths removes floating error.
        // For example, mean 0.6666667 over 3 posts gives 2.0000001, which rounds to 2.0, so tests
        // can compare the result with ==.
        return Math.round(s.getMean() * s.getCount() * 1000) / 1000.0;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so a condition already true returns at once
        // without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits until a series has had n more values posted.
     */
    static void awaitPosts(String id, int n) throws InterruptedException {
        Series<?> s = series(id);
        // The target is taken from the count now, so posts made before the call do not count; a
        // count of 7 with n of 2 waits for 9.
        long target = s.getCount() + n;
        await(n + " posts to " + id, () -> s.getCount() >= target);
    }

    static boolean timerRunning() {
        // Returns true while any live thread carries the timer's name.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (TIMER.equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An MBean with settable attributes, registered in the platform MBeanServer.
     */
    static final class FakeMBean implements DynamicMBean {
        final Map<String, Object> values = new HashMap<>();

        static FakeMBean register(String name, Object... pairs) throws Exception {
            FakeMBean bean = new FakeMBean();
            // pairs alternates attribute names and values; an odd length throws when the last name
            // has no value after it.
            for (int i = 0; i < pairs.length; i += 2) {
                bean.values.put((String) pairs[i], pairs[i + 1]);
            }
            ManagementFactory.getPlatformMBeanServer().registerMBean(bean, new ObjectName(name));
            return bean;
        }

        @Override
        public Object getAttribute(String attribute) {
            // An unknown attribute reads as null rather than throwing.
            return values.get(attribute);
        }

        @Override
        public void setAttribute(Attribute attribute) {
            values.put(attribute.getName(), attribute.getValue());
        }

        @Override
        public AttributeList getAttributes(String[] attributes) {
            AttributeList list = new AttributeList();
            for (String a : attributes) {
                // Names not in the map are left out of the result rather than reported.
                if (values.containsKey(a)) {
                    list.add(new Attribute(a, values.get(a)));
                }
            }
            return list;
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            return attributes;
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) {
            return null;
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            // The info declares no attributes or operations; reads go straight to the map through
            // getAttribute.
            return new MBeanInfo(FakeMBean.class.getName(), "test MBean", null, null, null, null);
        }
    }
}
