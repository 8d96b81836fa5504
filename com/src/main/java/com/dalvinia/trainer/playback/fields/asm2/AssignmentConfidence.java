package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Declaration order is the ranking: earlier constants are better. Reordering or inserting
 * constants changes every comparison.
 */
public enum AssignmentConfidence {
	ExternallyConfigured,
	/**
	 * The variable could result in ONLY this value
	 */
	DEFINITE,
	/**
	 * The variable -could- result in this value.
	 */
	PARTIAL,
	/**
	 * The source is audibly a source that supplied this value,
	 * but the length values or another feature shows that it
	 * was not actually a direct use of the val.
	 */
	MISDIRECTED,
	/**
	 * The value was detected as having come from a multi-variable
	 * composition or needed further splicing to work.
	 */
	Fragmented,
	/**
	 * A guess, but reasonable.
	 */
	LOOKSLIKE
	;

	public boolean isBetterThan( final AssignmentConfidence other) {
		// The lower the ordinal, the better the match.
		return compareTo( other) < 0;
	}

	public boolean isWorseThan( final AssignmentConfidence other) {
		// The lower the ordinal, the better the match.
		return compareTo( other) > 0;
	}

	/**
	 * On a tie the current value is kept.
	 */
	static public AssignmentConfidence bestConfidence( final AssignmentConfidence current,
													   final AssignmentConfidence suggestion)
	{
		if( suggestion.isBetterThan( current)) {
			return suggestion;
		}
		return current;
	}

	static public AssignmentConfidence leastConfidence( final AssignmentConfidence current,
													    final AssignmentConfidence suggestion)
	{
		if( suggestion.isWorseThan( current)) {
			return suggestion;
		}
		return current;
	}
}
