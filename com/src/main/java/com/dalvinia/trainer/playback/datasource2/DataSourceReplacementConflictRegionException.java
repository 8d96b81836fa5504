package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.Region;

import java.util.List;

/**
 * Carries the new region and the regions it conflicts with, so the handler can decide whether the
 * conflict can be resolved.
 */
public class DataSourceReplacementConflictRegionException extends DataSourceReplacementException {
	public final List<? extends Region> _conflicts;
	public final Region _insertion;
	
	/**
	 * Used to pass data to presentation layer
	 * @param message
	 * @param insertion
	 * @param conflicts
	 */
	public DataSourceReplacementConflictRegionException(final String message, final Region insertion, final List<? extends Region> conflicts) {
		super(message);
		this._insertion = insertion;
		this._conflicts = conflicts;
	}
}
