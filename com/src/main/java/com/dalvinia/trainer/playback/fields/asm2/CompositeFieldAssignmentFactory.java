/*
 * Holds child detectors and caches the best maximum confidence among them, computed once in the
 * constructor, as the composite's own maximum confidence.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Collection;
import java.util.Iterator;

public abstract class CompositeFieldAssignmentFactory<F extends FieldAssignmentFactory>
	implements FieldAssignmentFactory
{
	private final AssignmentConfidence 		_confidence;

	protected final Collection<? extends F>	_detectors;

	protected CompositeFieldAssignmentFactory( final Collection<? extends F> detectors)
	{
		_detectors = detectors;
		// The collection must not be empty, since the first next() throws NoSuchElementException;
		// later changes to it do not update the cached confidence.
		Iterator<? extends F> iter = detectors.iterator();
		AssignmentConfidence confidence = iter.next().getMaximumConfidence();
		while( iter.hasNext()) {
			AssignmentConfidence suggestion = iter.next().getMaximumConfidence();
			if( suggestion.isBetterThan( confidence)) {
				confidence = suggestion;
			}
		}
		_confidence = confidence;
	}

	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return _confidence;
	}
}
