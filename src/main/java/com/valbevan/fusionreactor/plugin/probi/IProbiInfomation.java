package com.valbevan.fusionreactor.plugin.probi;

import com.valbevan.apm.metro.api.AggregatePackage;

/**
 * This class defines the acceptable operations when requesting information about
 * the current state of the Probis.
 *
 */
public interface IProbiInfomation {
	/**
	 * ProbiComponent returns an empty package until its sampler task has been created.
	 */
	public AggregatePackage getAggregateInformation();
}
