// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.toolkit.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * The JVM heap, read once when built.
 */
public class HeapCollector {

    /**
     * Units that the figures are given in.
     */
    public enum Unit {
        bytes(1), kiloBytes(1024), megaBytes(1024 * 1024);

        private final double divisor;

        Unit(double divisor) {
            this.divisor = divisor;
        }
    }

    private final long max;
    private final long allocated;
    private final long used;

    public HeapCollector() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        allocated = heap.getCommitted();
        used = heap.getUsed();
        max = heap.getMax() < 0 ? Runtime.getRuntime().maxMemory() : heap.getMax();
    }

    public double getMax(Unit unit) {
        return max / unit.divisor;
    }

    public double getAllocated(Unit unit) {
        return allocated / unit.divisor;
    }

    public double getUsed(Unit unit) {
        return used / unit.divisor;
    }

    /**
     * @return allocated less used
     */
    public double getFree(Unit unit) {
        return (allocated - used) / unit.divisor;
    }

    /**
     * @return used as a percentage of max
     */
    public double getUsedPercentageDisplay() {
        return max <= 0 ? 0 : used * 100.0 / max;
    }
}
