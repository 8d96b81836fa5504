package com.dalvinia.datamodel.goals;

import java.io.Serializable;

/**
 * Base class for any goal that applies to the duration of a potentially
 * time-costly operation (e.g. loading a web page), where the goal is just a
 * maximum duration.
 */
public abstract class DurationGoal implements Serializable {
	protected DurationGoal(final int max_duration_ms) {
		_max_duration_ms = max_duration_ms;
	}

	/**
	 * @return the max allowed duration in ms
	 */
	public int getMaxDuration() {
		return _max_duration_ms;
	}
	
	/**
	 * Subclasses that stand for "no goal" return true; such goals carry a max of 0, so callers
	 * check this before reading the max.
	 */
	public boolean isNoOp() {
		return false;
	}
	
	private final int _max_duration_ms;

	private static final long serialVersionUID = 7367760253487416006L;
}
