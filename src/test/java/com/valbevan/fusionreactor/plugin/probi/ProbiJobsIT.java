/*
 * Drives the booted bundle through its sampling jobs. Each test types host commands (txn, uem,
 * queue, sessions, set) to create input or flip configuration, then checks the numbers in the
 * series and log files the bundle writes. All tests share one host and one MetroStore, booted once
 * in boot, so they wait for fresh posts with awaitPosts or nextLine rather than assuming an empty
 * store. Settings a test turns off are turned back on, unless only that test reads the log they
 * control.
 */
package com.valbevan.fusionreactor.plugin.probi;

import static com.valbevan.fusionreactor.plugin.probi.BootedHost.await;
import static com.valbevan.fusionreactor.plugin.probi.BootedHost.awaitPosts;
import static com.valbevan.fusionreactor.plugin.probi.BootedHost.metrics;
import static com.valbevan.fusionreactor.plugin.probi.BootedHost.series;
import static com.valbevan.fusionreactor.plugin.probi.BootedHost.sum;
import static com.valbevan.fusionreactor.plugin.probi.BootedHost.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.MetroStore;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.fusionreactor.capi.metro.IMetroConstants;
import com.valbevan.fusionreactor.config.events.IConfigurationEvent;
import com.valbevan.fusionreactor.plugin.probi.BootedHost.FakeMBean;
import com.valbevan.fusionreactor.plugin.probi.internal.ProbiComponent;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * One test for each thing the bundle does once started, on one host that loads the built bundle.
 * The Tomcat, WildFly, Vert.x and Cassandra MBeans are registered before the bundle starts.
 */
public class ProbiJobsIT {

    /**
     * Prefix of the bundle's own series ids; transaction series live under /transit/txntracker
     * instead.
     */
    private static final String P = "/com/valbevan/fusionreactor";
    /**
     * Thread-count series, posted on every run; the tests use it as the clock they wait on.
     */
    private static final String THREADS = P + "/apm/cpu/thread/activity";
    private static BootedHost h;
    private static FakeMBean tomcat;
    private static FakeMBean wildfly;
    private static FakeMBean vertxSent;
    private static FakeMBean readTotal;
    private static FakeMBean readCount;

    @BeforeClass
    public static void boot() throws Exception {
        // The three Manager beans hold active sessions 3, 1 and 2 and session counters 10, 2 and
        // 5; the sessions test sums these.
        tomcat = FakeMBean.register("Catalina:type=Manager,context=/app,host=localhost", "activeSessions", 3, "rejectedSessions", 1, "sessionCounter", 10);
        FakeMBean.register("Catalina:type=Manager,context=/,host=localhost", "activeSessions", 1, "rejectedSessions", 0, "sessionCounter", 2);
        FakeMBean.register("Catalina:type=Manager,context=/,host=other", "activeSessions", 2, "rejectedSessions", 0, "sessionCounter", 5);
        // contextRoot /shop is the name this deployment's sessions are reported under.
        wildfly = FakeMBean.register("jboss.as:deployment=shop.war,subsystem=undertow", "activeSessions", 4, "contextRoot", "/shop");
        // This bean is kept so the vert.x test can later raise its Count.
        vertxSent = FakeMBean.register("vertx:name=vertx.eventbus.messages.sent", "Count", 5L);
        FakeMBean.register("vertx:name=vertx.eventbus.messages.pending", "Count", 3L);
        FakeMBean.register("vertx:name=\"vertx.http.servers.localhost:8080.connections\"", "Count", 4L);
        FakeMBean.register("vertx:name=\"vertx.http.servers.localhost:8080.requests\"", "Count", 7L);
        // Keyspaces lists which keyspaces get latency series: ks1 leads to .../read/latency/ks1.
        FakeMBean.register("org.apache.cassandra.db:type=StorageService", "Keyspaces", Arrays.asList("ks1"));
        // The first latency is 5000 / 100 = 50, and both beans are kept so the test can change the
        // counts later.
        readTotal = FakeMBean.register("org.apache.cassandra.metrics:type=Keyspace,keyspace=ks1,name=ReadTotalLatency", "Count", 5000L);
        readCount = FakeMBean.register("org.apache.cassandra.metrics:type=Keyspace,keyspace=ks1,name=ReadLatency", "Count", 100L);
        FakeMBean.register("org.apache.cassandra.metrics:type=ThreadPools,path=request,scope=ReadStage,name=PendingTasks", "Value", 7);

        // Lists ids whose posts are echoed to the log. It is cleared once the host is up, yet the
        // echo checked in the first test still appears, so the value is taken when the bundle
        // starts.
        System.setProperty("frprobidebug", THREADS + ",/none");
        Properties config = new Properties();
        // 12345 comes back as a field in the classes, gc and resource log lines.
        config.setProperty("server.start.time", "12345");
        config.setProperty("gc.logging", "true");
        config.setProperty("thread.state.sampler.enabled", "true");
        config.setProperty("thread.state.logging", "true");
        h = new BootedHost("jobs", config);
        System.clearProperty("frprobidebug");
        // Waiting for one thread-count post means a sampling run has completed before any test
        // starts.
        awaitPosts(THREADS, 1);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.host.stop();
    }

    private static List<String> fields(String line) {
        return Arrays.asList(line.split(" "));
    }

    /**
     * Waits for the next line of a log and returns it.
     */
    private static String nextLine(String log) throws Exception {
        // Lines are counted before waiting, so the line returned was written after the call. Only
        // the last line is returned, so if several arrive, only the newest is seen.
        int before = h.log(log).size();
        await("a line in " + log, () -> {
            try {
                return h.log(log).size() > before;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<String> lines = h.log(log);
        return lines.get(lines.size() - 1);
    }

    /**
     * Asserts that, once a run under way has ended, the logs get no new lines.
     */
    private static void assertNoNewLines(String... logs) throws Exception {
        // The first sleep lets a run already under way finish writing; the logs must then not grow
        // during the 1.5 s window that follows.
        Thread.sleep(300);
        int[] lines = new int[logs.length];
        for (int i = 0; i < logs.length; i++) {
            lines[i] = h.log(logs[i]).size();
        }
        Thread.sleep(1500);
        for (int i = 0; i < logs.length; i++) {
            assertEquals(logs[i], lines[i], h.log(logs[i]).size());
        }
    }

    private static long ids(String prefix) {
        // Counts the stored series whose id starts with the prefix.
        return MetroStore.INSTANCE.all().stream().filter(s -> s.getId().startsWith(prefix)).count();
    }

    @Test
    public void aRunStampsOneTimeUnregistersAThrowingSamplerAndEchoesDebugIds() throws Exception {
        // Every classes post except the newest must carry a timestamp also found among the
        // thread-count posts, showing that one run stamps everything it posts with a single time.
        Set<Long> threads = new HashSet<>();
        for (NumericMetric m : metrics(THREADS)) {
            threads.add(m.getTimestamp());
        }
        List<NumericMetric> classes = metrics(P + "/classes");
        for (NumericMetric m : classes.subList(0, classes.size() - 1)) {
            assertTrue("one timestamp per run", threads.contains(m.getTimestamp()));
        }

        // ISampler is loaded through the bundle's class loader, so the proxy implements the
        // interface type the bundle sees, not the test's own copy.
        Class<?> type = h.bundle().loadClass(ISampler.class.getName());
        CountDownLatch unregistered = new CountDownLatch(1);
        ServiceRegistration<?>[] reg = new ServiceRegistration<?>[1];
        // The proxy is always due and always throws from sample. When the bundle calls
        // unregisterService, the proxy removes its own registration and releases the latch. equals
        // and hashCode use identity, and any other method returns a string.
        Object failing = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "isTime": return true;
                case "sample": throw new IllegalStateException("boom");
                case "unregisterService": reg[0].unregister(); unregistered.countDown(); return null;
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return "failing sampler";
            }
        });
        // The registration is stored in the one-element array so the proxy's handler, built
        // earlier, can reach it.
        reg[0] = h.host.getContext().registerService(type.getName(), failing, null);
        assertTrue(unregistered.await(5, TimeUnit.SECONDS));
        // Two more runs after the removal show that sampling carries on past the failure.
        awaitPosts(THREADS, 2);
        assertTrue(h.log("fr-probi").stream().anyMatch(l -> l.contains("has thrown java.lang.IllegalStateException: boom")));
        // An echo line is the time, INFO DEBUG:, the id and the value with six decimals; thread
        // counts are whole numbers, so they end in .000000.
        assertTrue(h.log("fr-probi").stream().anyMatch(l -> l.matches("\\d+ INFO DEBUG: " + THREADS + " \\d+\\.000000")));
        // A classes line has six fields, the third of which is the configured start time 12345.
        assertTrue(nextLine("classes").matches("\\d+ 4 12345 \\d+ \\d+ \\d+"));
    }

    @Test
    public void transactionsOfEachFlavourReachTheirSeries() throws Exception {
        // These three flavours have series before any transaction runs; Slow and Refund only get
        // theirs once transactions arrive.
        for (String f : new String[]{"JDBCRequest", "All Transactions", "Root Transactions"}) {
            assertNotNull(f, series("/transit/txntracker/" + f + "/active/activity"));
        }
        // Refund gets two transactions, one with an error: its history sum reaches 2, its error
        // count 1, and its error time includes the 150 ms.
        h.run("txn Refund 100");
        h.run("txn Refund 150 error");
        h.run("txn Slow 1500");
        h.run("txn uem-web 10");
        String active = "/transit/txntracker/Slow/active/activity";
        await("Slow active", () -> series(active) != null && values(active).contains(1.0));
        String history = "/transit/txntracker/Refund/history/activity";
        await("Refund history", () -> sum(history) == 2.0);
        awaitPosts(history, 1);
        assertEquals(1.0, sum("/transit/txntracker/Refund/error/activity"), 0);
        assertTrue(values("/transit/txntracker/Refund/error/time").stream().anyMatch(v -> v >= 150));
        // uem-web transactions get no series of their own.
        assertNull(series("/transit/txntracker/uem-web/active/activity"));
    }

    @Test
    public void webRequestsAndUemTimingsArePostedAsMeans() throws Exception {
        h.run("txn WebRequest 60");
        // Holding UEM_SYNC while both timings are entered keeps them in the same sampling run, so
        // that run posts their mean, (100 + 300) / 2 = 200.
        synchronized (IMetroConstants.UEM_SYNC) {
            h.run("uem web 100");
            h.run("uem web 300");
        }
        await("UEM web mean", () -> values(P + "/uem/all/web").contains(200.0));
        await("WebRequest history", () -> sum("/transit/txntracker/WebRequest/history/activity") >= 1);
        awaitPosts(P + "/uem/all/net", 1);
        // No net timings were entered, so net is posted as 0 rather than skipped.
        assertEquals(0.0, values(P + "/uem/all/net").get(0), 0);
    }

    @Test
    public void cpuIsAPercentage() throws Exception {
        for (String id : new String[]{P + "/apm/cpu/all/instance", P + "/apm/cpu/all/total"}) {
            // Two fresh posts guarantee at least one pair to compare; consecutive posts must be
            // 800 ms or more apart, and every value must lie between 0 and 100.
            awaitPosts(id, 2);
            assertTrue(values(id).stream().allMatch(v -> v >= 0 && v <= 100));
            List<NumericMetric> posts = metrics(id);
            for (int i = 1; i < posts.size(); i++) {
                assertTrue("800 ms apart", posts.get(i).getTimestamp() - posts.get(i - 1).getTimestamp() >= 800);
            }
        }
    }

    @Test
    public void threadCountIsTheJvmsThreads() throws Exception {
        awaitPosts(THREADS, 1);
        List<Double> v = values(THREADS);
        double last = v.get(v.size() - 1);
        // The newest count must lie between 2 and the highest thread count the JVM has reached.
        assertTrue(last >= 2 && last <= ManagementFactory.getThreadMXBean().getPeakThreadCount());
    }

    @Test
    public void threadStatesAreCountedEveryFifthTickAndSwitchedByTopic() throws Exception {
        String runnable = P + "/apm/cpu/thread/status/RUNNABLE";
        awaitPosts(runnable, 1);
        // A thread-state line has 10 fields: indexes 3 to 8 are per-state counts, whose sum must
        // be positive and no larger than the total at index 9.
        List<String> f = fields(nextLine("thread-state"));
        assertEquals(10, f.size());
        long counted = 0;
        for (String n : f.subList(3, 9)) {
            counted += Long.parseLong(n);
        }
        assertTrue(counted <= Long.parseLong(f.get(9)) && counted > 0);

        h.run("set thread.state.sampler.enabled false");
        // The short wait lets a run already in progress finish before the count is read; that
        // count must then stay unchanged through assertNoNewLines' window.
        Thread.sleep(300);
        long count = series(runnable).getCount();
        assertNoNewLines("thread-state");
        assertEquals(count, series(runnable).getCount());
        h.run("set thread.state.sampler.enabled true");
        awaitPosts(runnable, 1);
    }

    @Test
    public void classLoadingIsPostedAndLoggedEveryFifthSample() throws Exception {
        List<String> f = fields(nextLine("classes"));
        assertEquals(6, f.size());
        // The fourth field is the loaded-class count, which is above 1000 in any running JVM.
        assertTrue(Long.parseLong(f.get(3)) > 1000);
        List<Double> classes = values(P + "/classes");
        assertTrue(classes.get(classes.size() - 1) > 1000);
        assertTrue(values(P + "/class/unloaded").stream().allMatch(v -> v >= 0));
    }

    @Test
    public void jitTimeIsTheChangeSinceTheLastSample() throws Exception {
        awaitPosts(P + "/jit/time", 2);
        List<Double> v = values(P + "/jit/time");
        assertTrue(v.stream().allMatch(x -> x >= 0));
        // Each post is the change since the previous sample, so no post is negative and together
        // they cannot exceed the JVM's total compilation time.
        assertTrue(sum(P + "/jit/time") <= ManagementFactory.getCompilationMXBean().getTotalCompilationTime());
    }

    @Test
    public void bufferPoolsArePostedInMegabytes() throws Exception {
        // A 3 MiB direct buffer raises the direct pool's used value to at least 3, because the
        // pool is posted in megabytes; the capacity check after the wait keeps the buffer
        // reachable until then.
        ByteBuffer buffer = ByteBuffer.allocateDirect(3 * 1024 * 1024);
        String used = P + "/buffer/pool/Direct/used";
        await("3 MB direct", () -> {
            List<Double> v = values(used);
            return v.get(v.size() - 1) >= 3;
        });
        assertTrue(values(P + "/buffer/pool/Direct/size").stream().anyMatch(v -> v >= 1));
        assertEquals(3 * 1024 * 1024, buffer.capacity());
    }

    @Test
    public void garbageCollectionIsPostedAndLogged() throws Exception {
        List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
        // Activity is summed over every collector, because which collector runs for System.gc()
        // depends on the JVM.
        DoubleSupplier activity = () -> gcs.stream().mapToDouble(gc -> sum(P + "/apm/memory/gc/" + gc.getName() + "/activity")).sum();
        double before = activity.getAsDouble();
        // 32 one-MiB arrays that are made unreachable give the collector something to free.
        byte[][] garbage = new byte[32][1 << 20];
        garbage = null;
        System.gc();
        await("GC posted", () -> activity.getAsDouble() > before);
        await("memory freed", () -> sum(P + "/apm/memory/gc/freed") > 0);
        // The log file uses the collector name with spaces turned into dashes; fields 1 to 3 of
        // its line are 4, the start time and that name.
        String name = gcs.get(0).getName().replace(' ', '-');
        List<String> f = fields(nextLine("gc-" + name));
        assertEquals(Arrays.asList("4", "12345", name), f.subList(1, 4));
        assertEquals(6, f.size());
    }

    @Test
    public void memoryPoolsAndSummaryAreLoggedUntilTheTopicTurnsThemOff() throws Exception {
        // Uses the first pool the JVM lists; its series is awaited because it only exists once
        // that pool has been sampled.
        MemoryPoolMXBean pool = ManagementFactory.getMemoryPoolMXBeans().get(0);
        String used = P + "/apm/memory/pool/" + pool.getName() + "/used";
        await("pool series", () -> series(used) != null);
        awaitPosts(used, 1);
        String log = "memory-" + pool.getName().replace(" ", "-");
        List<String> f = fields(nextLine(log));
        // A pool line has 26 fields with the pool type at index 4; a summary line has 14 fields
        // with the heap maximum at index 7.
        assertEquals(26, f.size());
        assertEquals(pool.getType().name(), f.get(4));
        List<String> s = fields(nextLine("memorysummary"));
        assertEquals(14, s.size());
        assertEquals(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax(), Long.parseLong(s.get(7)));

        h.run("set mbean.memory false");
        assertNoNewLines(log, "memorysummary");
        h.run("set mbean.memory true");
        nextLine(log);
    }

    @Test
    public void resourceLogIsSwitchedByTopicAndHoldsItsFields() throws Exception {
        h.run("set resource.logfile.active true");
        // The second true event differs only in case; the log must still be written normally
        // afterward.
        h.run("set resource.logfile.active TRUE"); // a second true event
        // Sets the queue length that shows up at index 16 of the resource line.
        h.run("queue 4");
        h.run("txn WebRequest 30 error");
        await("error ended", () -> sum("/transit/txntracker/WebRequest/error/activity") >= 1);
        // The first new line is skipped and the next one read, so the line checked comes from a
        // run that began after the error transaction had ended.
        nextLine("resource");
        List<String> f = fields(nextLine("resource"));
        // The 36 fields fall into labelled groups: MEM at index 3, CPU at 9, REQ at 12 with the
        // queue length 4 at 16, JDBC at 20, an empty quoted value and RUNNING at 27 and 28, and
        // REQERR at 31 followed by an error count of at least 1.
        assertEquals(36, f.size());
        assertEquals(Arrays.asList("4", "12345", "MEM"), f.subList(1, 4));
        assertEquals("CPU", f.get(9));
        assertEquals("REQ", f.get(12));
        assertEquals("4", f.get(16));
        assertEquals("JDBC", f.get(20));
        assertEquals(Arrays.asList("\"\"", "RUNNING"), f.subList(27, 29));
        assertEquals("REQERR", f.get(31));
        assertTrue(Long.parseLong(f.get(32)) >= 1);

        h.run("set resource.logfile.active false");
        assertNoNewLines("resource");
    }

    @Test
    public void perThreadCpuIsLoggedWhileSwitchedOn() throws Exception {
        h.run("set mbean.cpu true");
        h.run("set mbean.cpu TRUE"); // a second true event
        Thread me = Thread.currentThread();
        await("this thread's line", () -> {
            try {
                // This thread's line holds its quoted name followed by its id, each set off by
                // spaces.
                return h.log("cputhread").stream().anyMatch(l -> l.contains(" \"" + me.getName() + "\" " + me.getId() + " "));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        h.run("set mbean.cpu false");
        assertNoNewLines("cputhread");
    }

    @Test
    public void eachWatchNamesItsKeysAndTopic() throws Exception {
        Map<String, List<String>> watches = new TreeMap<>();
        // Each configuration-event service reports its topic and the keys it watches; the TreeMap
        // sorts by topic, so the printed map always has the same order.
        for (ServiceReference<?> ref : h.host.getContext().getServiceReferences(IConfigurationEvent.class.getName(), null)) {
            IConfigurationEvent e = (IConfigurationEvent) h.host.getContext().getService(ref);
            watches.put(e.getEventTopic(), e.buildWatcherKeys());
        }
        assertEquals("{gcLogging=[gc.logging], memorySpaceLogging=[mbean.memory], resourceLogging=[resource.logfile.active], "
                + "threadInterval=[thread.state.sampler.enabled, thread.state.logging], threadLogging=[mbean.cpu]}", watches.toString());
    }

    @Test
    public void sessionsOfTomcatAndWildFlyAreSummed() throws Exception {
        String first = h.run("sessions");
        // The first call counts from zero. Active is 3 + 1 + 2 from the Manager beans plus 4 from
        // the deployment bean, giving 10, and counters 10 + 2 + 5 plus 4 give 21, so destroyed is
        // 21 − 10 = 11. The two "/" contexts on different hosts are merged as /root: active 1 + 2,
        // total 2 + 5.
        assertTrue(first, first.startsWith("sessions total=21 active=10 created=21 destroyed=11 rejected=1\n"));
        assertTrue(first, first.contains("app /root total=7 active=3 created=7 destroyed=4 rejected=0\n"));
        tomcat.values.put("sessionCounter", 12);
        tomcat.values.put("activeSessions", 2);
        wildfly.values.put("activeSessions", 1);
        String second = h.run("sessions");
        // Created and destroyed are now changes since the first call. Total goes from 21 to 23 as
        // the /app counter goes from 10 to 12, so created is 2. Destroyed goes from 11 to 23 − 6 =
        // 17, a change of 6. /shop keeps its total of 4 while active drops to 1, so 3 of its
        // sessions count as destroyed.
        assertTrue(second, second.startsWith("sessions total=23 active=6 created=2 destroyed=6 rejected=0\n"));
        assertTrue(second, second.contains("app /shop total=4 active=1 created=0 destroyed=3 rejected=0\n"));
    }

    @Test
    public void vertxCountsArePostedAsChanges() throws Exception {
        String sent = P + "/vertx/eventbus/messages/sent";
        awaitPosts(sent, 2);
        // The first post of sent is the full 5 counted from zero, and unchanged reads add 0, so
        // the sum stays at 5.
        assertEquals(5.0, sum(sent), 0.001);
        vertxSent.values.put("Count", 9L);
        // Raising Count from 5 to 9 posts a change of 4 and brings the sum to 9; the requests
        // counter of 7 sums to 7 the same way.
        await("sent change", () -> values(sent).contains(4.0));
        assertEquals(9.0, sum(sent), 0.001);
        assertEquals(7.0, sum(P + "/vertx/http/requests/"), 0.001);
        // gauges are posted as read
        awaitPosts(P + "/vertx/http/connections/connections", 2);
        assertTrue(values(P + "/vertx/eventbus/messages/pending").stream().allMatch(v -> v == 3));
        assertTrue(values(P + "/vertx/http/connections/connections").stream().allMatch(v -> v == 4));
    }

    @Test
    public void cassandraLatencyIsTheRatioOfTheChanges() throws Exception {
        String latency = P + "/cassandra/keyspace/read/latency/ks1";
        awaitPosts(latency, 2);
        // Latency is the change in ReadTotalLatency over the change in ReadLatency: 5000 / 100 =
        // 50 at first, and later unchanged reads add nothing to the sum.
        assertEquals(50.0, sum(latency), 0.001);
        readTotal.values.put("Count", 8000L);
        readCount.values.put("Count", 120L);
        // After the counts move to 8000 and 120, the change is 3000 / 20 = 150, bringing the sum
        // to 50 + 150 = 200.
        await("new ratio", () -> values(latency).contains(150.0));
        assertEquals(200.0, sum(latency), 0.001);
        assertEquals(7.0, values(P + "/cassandra/tasks/ReadStage/PendingTasks").get(0), 0);
    }

    @Test
    public void checkAndBuildSeriesReturnsTheStoresSeriesOrANewOne() {
        // A series already in the store is returned as it is; a new id builds a numeric series and
        // stores it, so exactly one id carries that prefix.
        assertSame(series(THREADS), ProbiComponent.checkAndBuildSeries(MetroStore.INSTANCE, THREADS, "l", "s", "d", "#", true));
        Object built = ProbiComponent.checkAndBuildSeries(MetroStore.INSTANCE, P + "/test/new", "l", "s", "d", "#", false);
        assertTrue(built instanceof NumericSeries);
        assertEquals(1, ids(P + "/test/new"));
    }
}
