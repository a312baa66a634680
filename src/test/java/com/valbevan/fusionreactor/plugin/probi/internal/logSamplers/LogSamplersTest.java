/*
 * Tests three log samplers by calling their isTime and sample methods directly, with a mocked
 * configuration and a logger lambda that collects each line. ticks renders a sampler's schedule as
 * a string, so the due ticks can be compared at a glance. The memory summary test splits the first
 * logged line into its space-separated fields. The thread test reads the private threadDataMap by
 * reflection, before and after a thread ends, to see which thread ids the sampler still holds.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.logSamplers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class LogSamplersTest {

    /**
     * Gives one character per tick from 0 to n-1: 'x' where isTime says the sampler is due and '.'
     * where it is not. For example, due at ticks 4 and 9 with n = 12 gives "....x....x..".
     */
    private static String ticks(ISampler sampler, int n) {
        StringBuilder due = new StringBuilder();
        for (int i = 0; i < n; i++) {
            due.append(sampler.isTime(i) ? 'x' : '.');
        }
        return due.toString();
    }

    @Test
    public void resourceAndSummaryLogsAreDueEveryFifthTick() {
        // Among ticks 0 to 11, only ticks 4 and 9 are due for both samplers.
        assertEquals("....x....x..", ticks(new ResourceLog(), 12));
        assertEquals("....x....x..", ticks(new MemorySummaryLog(), 12));
    }

    @Test
    public void memorySummaryLogsHeapNonHeapAndPendingUnlessTurnedOff() throws Exception {
        IConfiguration config = mock(IConfiguration.class);
        when(config.getBooleanValue(eq("mbean.memory"), anyBoolean())).thenReturn(true);
        MemorySummaryLog summary = new MemorySummaryLog();
        summary.bindConfiguration(config);
        List<String> lines = new ArrayList<>();
        // Each logged line is stored as "file:message", so the first space-separated field carries
        // the file name before its colon.
        ISampler.ILogger logger = (file, message) -> lines.add(file + ":" + message);
        summary.sample(null, logger);
        String[] f = lines.get(0).split(" ");
        assertEquals(11, f.length);
        assertEquals("memorysummary", f[0].split(":")[0]);
        long used = Long.parseLong(f[1]);
        long max = Long.parseLong(f[4]);
        // The number after the colon must be used * 100 / max with integer division, taking f[1]
        // as used and f[4] as max. For example, used 300 and max 1000 give 30.
        assertEquals(used * 100 / max, Long.parseLong(f[0].split(":")[1]));

        // With mbean.memory off, sampling must log nothing, so the list still holds only the first
        // line.
        when(config.getBooleanValue(eq("mbean.memory"), anyBoolean())).thenReturn(false);
        summary.sample(null, logger);
        assertEquals(1, lines.size());
    }

    @Test
    public void threadLogForgetsThreadsThatEnded() throws Exception {
        IConfiguration config = mock(IConfiguration.class);
        when(config.getBooleanValue("mbean.cpu")).thenReturn(true);
        ThreadLogSampler sampler = new ThreadLogSampler();
        sampler.bindConfiguration(config);
        // With deep stubs, any chained calls that activate makes on the context return mocks
        // instead of null.
        sampler.activate(mock(ComponentContext.class, RETURNS_DEEP_STUBS));
        // The latch keeps the thread alive until the first sample has seen it. countDown and join
        // then make sure it has ended before the second sample runs.
        CountDownLatch end = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            try {
                end.await();
            } catch (InterruptedException e) {
                // ends
            }
        }, "short-lived");
        t.start();
        Field threads = ThreadLogSampler.class.getDeclaredField("threadDataMap");
        threads.setAccessible(true);
        sampler.sample(null, (file, message) -> { });
        assertTrue(((Map<?, ?>) threads.get(sampler)).containsKey(t.getId()));
        end.countDown();
        t.join();
        sampler.sample(null, (file, message) -> { });
        assertFalse(((Map<?, ?>) threads.get(sampler)).containsKey(t.getId()));
    }
}
