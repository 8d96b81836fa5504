package com.aldelix.trainer.model;

/**
 * An error which occurred during extraction. The context in which the error occurred is provided. This is a
 * subclass of PlaybackError and has all of the required attributes of it as well.
 */
public class ExtractionError extends PlaybackError {

	/** Signals the version of serialization is the same throughout. */
	static final long serialVersionUID = -3934547538345369940L;

	/**
	 * Construct an ExtractionError with the appropriate attributes providing context for the error condition.
	 * 
	 * @param lErrorTime - The time in ms when the error occurred.
	 * @param strError - A plain text string describing the nature of the error.
	 * @param iMetricSetId - The most specific metric set to which the error applies.
	 */
	public ExtractionError(long lErrorTime, String strError, int iMetricSetId) {
		// Adds no state; the type alone marks the error as an extraction failure.
		super(lErrorTime, strError, iMetricSetId);
	}

}
