package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.CancelledOperationException;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class CompositeFieldAssignmentDetector
	extends CompositeFieldAssignmentFactory<FieldAssignmentDetector>
	implements FieldAssignmentDetector
{
	private final boolean _graceful_failures;

	public CompositeFieldAssignmentDetector(
					final Collection<FieldAssignmentDetector> detectors,
					final boolean continueOnFailures)
	{
		super( detectors);
		_graceful_failures = continueOnFailures;
	}

	@Override
	public void findAssignments( final FieldSource field,
								 final AssignmentSource source,
								 final AssignmentCollector data)
	{
		// Children are visited in collection order. That order should run from best to worst
		// maximum confidence for the break to be correct.
		for( FieldAssignmentDetector child : _detectors) {
			try {
				AssignmentConfidence current_confidence = child.getMaximumConfidence();
				if( !data.willAcceptAssignments( current_confidence)) {
					// When this child is rejected and the composite's best confidence is better, a
					// better child could still be accepted, so the loop continues. If not, no
					// child can help and the loop stops.
					if( getMaximumConfidence().isBetterThan( current_confidence)) {
						continue;
					}
					// Nothing left to loop through, we've already found
					//  a best quality match.
					break;
				}
				child.findAssignments( field, source, data);
			} catch( CancelledOperationException ex) {
				throw ex;
			} catch( RuntimeException ex) {
				// When failures are graceful, a failing detector is logged and skipped and the
				// remaining detectors still run.
				if( _graceful_failures) {
					Debug.log.out( "CompositeFieldAssignmentDetector.findAssignments - assignment detector failure:", ex); //$NON-NLS-1$
				} else {
					throw ex;
				}
			}
		}
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		// For composite assignment, there is no way to initially
		//  set our family, so we'll rely on our children supplying
		//  that info.
		return Collections.emptySet();
	}
}
