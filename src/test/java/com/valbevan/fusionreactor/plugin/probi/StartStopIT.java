/*
 * Each test boots a host of its own, so system properties and timer state do not carry over
 * between tests. The first checks that the timer thread runs, that posts arrive and are timed, and
 * that stopping the bundle ends the timer, unregisters every ISampler and logs the shutdown. The
 * second turns the bundle off through fr.probi.enabled and checks that no timer starts and that no
 * execution times are counted.
 */
package com.valbevan.fusionreactor.plugin.probi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * Start and stop, and the execution-time info, each on a host of its own.
 */
public class StartStopIT {

    @Test
    public void startsTheTimerAndStopsItWithTheBundle() throws Exception {
        BootedHost h = new BootedHost("startstop", new Properties());
        try {
            BootedHost.await("the timer", BootedHost::timerRunning);
            BootedHost.awaitPosts("/com/valbevan/fusionreactor/apm/cpu/thread/activity", 3);
            assertTrue(h.log("fr-probi").stream().anyMatch(l -> l.endsWith("INFO Probes started.")));
            String probi = h.run("probi");
            assertTrue(probi, probi.contains("availability hook: true"));
            // count=0 would mean no run had been timed; after three posts, at least one run has
            // been.
            assertFalse(probi, probi.contains("count=0 "));

            h.bundle().stop();
            assertFalse(BootedHost.timerRunning());
            // When nothing matches, OSGi's getAllServiceReferences returns null, not an empty
            // array.
            assertNull(h.host.getContext().getAllServiceReferences(ISampler.class.getName(), null));
            assertTrue(h.log("fr-probi").stream().anyMatch(l -> l.endsWith("INFO Probes shutdown.")));
        } finally {
            h.host.stop();
        }
    }

    @Test
    public void disabledStartsNoTimerAndHasNoExecutionTimes() throws Exception {
        System.setProperty("fr.probi.enabled", "false");
        BootedHost h = new BootedHost("disabled", new Properties());
        try {
            Thread.sleep(600);
            assertFalse(BootedHost.timerRunning());
            assertEquals("availability hook: true\nexecution times: count=0 mean=0.000 ms\n", h.run("probi"));
        } finally {
            // Cleared in finally, so later hosts start enabled even if this test fails.
            System.clearProperty("fr.probi.enabled");
            h.host.stop();
        }
    }
}
