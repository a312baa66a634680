/*
 * Tests GCSampler through its lifecycle. run binds a mocked configuration and a gc memory source
 * that returns 0, then activates the sampler with a deep-stubbed context. It walks ticks 0 to n-1
 * and calls sample only where isTime says the sampler is due, tagging each logged line with its
 * tick. The first test checks these lines against the JVM's own garbage collector MXBeans. The
 * second checks that deactivate unregisters the EventHandler registration that activate makes.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventHandler;

public class GCSamplerTest {

    /**
     * Returns lines of the form "tick file message". Metric posts go to the first lambda, which
     * drops them.
     */
    private static List<String> run(boolean logging, int ticks) throws Throwable {
        IConfiguration config = mock(IConfiguration.class);
        when(config.getBooleanValue("gc.logging")).thenReturn(logging);
        GCSampler sampler = new GCSampler();
        sampler.bindConfiguration(config);
        sampler.bindGcMemory(() -> 0L);
        sampler.activate(mock(ComponentContext.class, RETURNS_DEEP_STUBS));
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            if (sampler.isTime(i)) {
                // The loop index is copied into an effectively final local so that the logger
                // lambda can capture it.
                int tick = i;
                sampler.sample((id, v) -> { }, (file, message) -> lines.add(tick + " " + file + " " + message));
            }
        }
        return lines;
    }

    @Test
    public void logsEachCollectorEveryFifthTickWhileLoggingIsOn() throws Throwable {
        List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
        List<String> lines = run(true, 10);
        // Over ten ticks, two are due (4 and 9), and each logs one line per collector. For
        // example, two collectors give four lines.
        assertEquals(2 * gcs.size(), lines.size());
        String name = gcs.get(0).getName().replace(' ', '-');
        String[] f = lines.get(0).split(" ");
        assertEquals("4", f[0]);
        // The file name is "gc-" plus the collector's name with spaces turned to dashes.
        assertEquals("gc-" + name, f[1]);
        assertEquals(name, f[2]);
        // The logged count cannot exceed the collector's count read afterwards, because collection
        // counts only grow.
        assertTrue(Long.parseLong(f[3]) <= gcs.get(0).getCollectionCount());
        assertTrue(lines.get(lines.size() - 1).startsWith("9 "));
        // With gc.logging off, no line is logged at all.
        assertEquals(0, run(false, 10).size());
    }

    @Test
    public void deactivationUnregistersTheGcLoggingHandler() {
        BundleContext bundle = mock(BundleContext.class);
        ServiceRegistration<?> handler = mock(ServiceRegistration.class);
        // Only a registration under the EventHandler class name returns the handler mock. Any
        // other registration gets Mockito's default of null.
        doReturn(handler).when(bundle).registerService(eq(EventHandler.class.getName()), any(), any());
        ComponentContext context = mock(ComponentContext.class);
        when(context.getBundleContext()).thenReturn(bundle);
        GCSampler sampler = new GCSampler();
        // An unstubbed configuration mock answers false to getBooleanValue and 0 to getLongValue.
        sampler.bindConfiguration(mock(IConfiguration.class));
        sampler.activate(context);
        sampler.deactivate(context);
        verify(handler).unregister();
    }
}
