package com.valbevan.fusionreactor.plugin.probi;

/**
 * This class defines the acceptable operations when working with the current
 * collection memory.
 * 
 */
public interface IGarbageCollectionMemory {
	/**
	 * Implementations report a free memory figure for garbage collection as a long.
	 */
	public long getGCFreeMemory();
}
