/*
 * Read access to process and system CPU figures, one getter each.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.collectors;

public interface ICPUCollectorService {

	double getProcessTime();

	double getSystemTime();

}
