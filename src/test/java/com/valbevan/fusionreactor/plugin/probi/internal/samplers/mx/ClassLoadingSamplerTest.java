/*
 * Calls ClassLoadingSampler.sample ten times in a row, skipping isTime. It checks that the sampler
 * logs one line per five calls, and that the line's second field counts the classes loaded within
 * that window.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClassLoadingSamplerTest {

    @Test
    public void logsTheLoadsOfEachFiveSamples() throws Throwable {
        ClassLoadingSampler sampler = new ClassLoadingSampler();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            sampler.sample((id, v) -> { }, (file, message) -> lines.add(message));
            // After the fifth call (i == 4), exactly one line has been logged.
            if (i == 4) {
                assertEquals(1, lines.size());
            }
        }
        assertEquals(2, lines.size());
        String[] first = lines.get(0).split(" ");
        assertEquals(3, first.length);
        // the first window starts from zero, so it holds every class loaded so far
        assertTrue(Long.parseLong(first[1]) <= ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount());
        // The second window counts only the loads since the first window, so it is smaller than
        // the first, which counted from zero.
        assertTrue(Long.parseLong(first[1]) > Long.parseLong(lines.get(1).split(" ")[1]));
    }
}
