package com.valbevan.fusionreactor.plugin.probi.internal.logSamplers;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LogSamplersTest {

    private static String ticks(ISampler sampler, int n) {
        StringBuilder due = new StringBuilder();
        for (int i = 0; i < n; i++) {
            due.append(sampler.isTime(i) ? 'x' : '.');
        }
        return due.toString();
    }

    @Test
    public void resourceAndSummaryLogsAreDueEveryFifthTick() {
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
        ISampler.ILogger logger = (file, message) -> lines.add(file + ":" + message);
        summary.sample(null, logger);
        String[] f = lines.get(0).split(" ");
        assertEquals(11, f.length);
        assertEquals("memorysummary", f[0].split(":")[0]);
        long used = Long.parseLong(f[1]);
        long max = Long.parseLong(f[4]);
        assertEquals(used * 100 / max, Long.parseLong(f[0].split(":")[1]));

        when(config.getBooleanValue(eq("mbean.memory"), anyBoolean())).thenReturn(false);
        summary.sample(null, logger);
        assertEquals(1, lines.size());
    }
}
