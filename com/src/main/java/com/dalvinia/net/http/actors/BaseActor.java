package com.dalvinia.net.http.actors;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Collections;
import java.util.Set;

/**
 * Actor with some common implementation details.
 */
public abstract class BaseActor implements Actor {

	/** If not overridden, this returns no dependencies. */
	public Set<DataSource<Http>> getDependencies() {
		// The shared empty set is immutable, so callers must not add to it.
		return Collections.<DataSource<Http>>emptySet();
	}
	
	/** If not overriden, this does not support the feature. */
	public boolean isPro() {
		return false;
	}


}
