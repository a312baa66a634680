/*
 * Measures CPU use as percentages from 0 to 100. capture() reads system-wide load through one
 * Sigar instance and process load through JMX, and falls back to a second Sigar instance when the
 * JMX figures are missing or unreadable. The JMX path keeps the previous process CPU time and
 * clock reading in fields, so each result covers the span since the prior capture. getProcess()
 * and getSystem() return the last captured values without measuring.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.collectors;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

public class CPUCollector {

	private static final MBeanServer MBEAN_SERVER = ManagementFactory.getPlatformMBeanServer();
	private static final int PERCENTAGE_MAX = 100;

	private long prevTime;
	private long prevProcTime;

	private final Sigar processSigar;
	private final Sigar systemSigar;
	private double process;
	private double system;

	private boolean debugMode = false;

	public CPUCollector() {
		this.processSigar = new Sigar();
		this.systemSigar = new Sigar();
	}

	// **************************************************************************************
	// Internal Implementation - Java mode
	// **************************************************************************************

	private Map<String, Attribute> getJmxTimes() {
		// Any JMX failure is swallowed and yields an empty or partial map; getAttributes also
		// leaves out attributes it cannot read, so callers must check each key.
		Map<String, Attribute> map = new HashMap<String, Attribute>();

		try {
			if (MBEAN_SERVER != null) {
				ObjectName objectName = new ObjectName("java.lang:type=OperatingSystem");
				AttributeList list = MBEAN_SERVER.getAttributes(objectName, new String[]{"AvailableProcessors", "ProcessCpuTime"});
				for (Attribute att : list.asList()) {
					map.put(att.getName(), att);
				}
			}
		} catch (MalformedObjectNameException e) {
			if (debugMode) {
				e.printStackTrace();
			}
		} catch (ReflectionException e) {
			if (debugMode) {
				e.printStackTrace();
			}
		} catch (InstanceNotFoundException e) {
			if (debugMode) {
				e.printStackTrace();
			}
		}
		return map;
	}

	private double getProcessCpuFromJava() {
		Map<String, Attribute> map = getJmxTimes();
		Attribute cpuTime = map.get("ProcessCpuTime");
		Attribute cpuCount = map.get("AvailableProcessors");
		if (cpuCount != null && cpuTime != null) {
			try {
				Long procTime = (Long) cpuTime.getValue();
				Integer cpus = (Integer) cpuCount.getValue();
				long now = getNanoTime();
				long timeDelta = now - prevTime;
				prevTime = now;
				long procDelta = procTime - prevProcTime;
				prevProcTime = procTime;
				// CPU nanoseconds used per processor over elapsed nanoseconds, scaled by 100:
				// 500,000,000 ns of CPU on 4 processors over 1,000,000,000 ns gives 0.125 × 100 =
				// 12.5.
				process = procDelta / (double) cpus / timeDelta * PERCENTAGE_MAX;
				return truncate(process);
			} catch (Throwable t) {
				if (debugMode) {
					t.printStackTrace();
				}
				return getProcessCpuFromSigar();
			}
		}
		return getProcessCpuFromSigar();
	}

	/**
	 * Protected, so a subclass can supply the clock used for the elapsed-time delta.
	 */
	protected long getNanoTime() {
		return System.nanoTime();
	}

	private double getProcessCpuFromSigar() {
		double process;
		try {
			// A Sigar error, or a missing native library (UnsatisfiedLinkError), counts as 0
			// percent.
			process = this.processSigar.getProcCpu(this.processSigar.getPid()).getPercent();
		} catch (SigarException e) {
			process = 0;
		} catch (UnsatisfiedLinkError ule) {
			process = 0;
		}
		prevProcTime = 0; // Just in case we go back to JMX
		return perCpuPercent(process);
	}

	private Double perCpuPercent(double process) {
		try {
			// Divides by the number of CPU entries Sigar reports, then scales by 100: 0.8 with 4
			// entries gives 20.
			double val = process / this.processSigar.getCpuInfoList().length;
			return val * PERCENTAGE_MAX;
		} catch (SigarException e) {
			return 0.0;
		}
	}

	private Double truncate(double total) {
		// Keeps two decimals by truncating, not rounding: 33.3379 becomes 3333, then 33.33.
		int percent = (int) (total * PERCENTAGE_MAX);
		// if need to we could round here.
		return percent / (double) PERCENTAGE_MAX;
	}

	/**
	 * Clamps to 0 through 100; NaN fails both comparisons, so it reaches the isNaN check and
	 * becomes 0.
	 */
	private double limit(double val) {
		if (val < 0d) {
			return 0d;
		} else if (val > PERCENTAGE_MAX) {
			return PERCENTAGE_MAX;
		} else if (Double.isNaN(val)) {
			return 0d;
		} else {
			return val;
		}
	}

	// **************************************************************************************
	// public API
	// **************************************************************************************

	public double getProcess() {
		return process;
	}

	public double getSystem() {
		return system;
	}

	public void capture() {
		try {
			// Combined load is scaled by 100 and clamped, and is forced to 0 on any error,
			// including a missing native library.
			this.system = limit(this.systemSigar.getCpuPerc().getCombined() * PERCENTAGE_MAX);
		} catch (Throwable t) {
			this.system = 0;
		}
		this.process = limit(getProcessCpuFromJava());
	}

}
