package com.valbevan.fusionreactor.plugin.probi;

/**
 * This is a marker service
 */
public interface IProbiAvailabilityHook {}
