/*
 * Receives sample lists from VUSampler, ending with NO_MORE_SAMPLES.
 */
package com.dalvinia.datamodel.metrics.collection;

public interface VUSampleCache {

	public void cacheSamples(EngineSampleList samples);
	
}
