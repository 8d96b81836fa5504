/*
 * Runs child configuration detectors in collection order against one collector. It skips any child
 * whose best confidence the collector would no longer accept. A child's runtime failure is logged
 * and passed over when continueOnFailures is set, and rethrown otherwise.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.CancelledOperationException;

import java.util.Collection;

public class CompositeFieldConfigurationDetector
	extends CompositeFieldAssignmentFactory<FieldConfigurationDetector>
	implements FieldConfigurationDetector
{
	private final boolean _graceful_failures;

	public CompositeFieldConfigurationDetector(
					final Collection<? extends FieldConfigurationDetector> detectors,
					final boolean continueOnFailures)
	{
		super( detectors);
		_graceful_failures = continueOnFailures;
	}

	@Override
	public void findAssignments( FieldAssignmentHarness harness,
							     final FieldSource source,
								 final AssignmentCollector data)
	{
		for( FieldConfigurationDetector child : _detectors) {
			try {
				AssignmentConfidence current_confidence = child.getMaximumConfidence();
				// For a rejected child the loop goes on only if the composite's best is better
				// than that child's. If both are DEFINITE, for example, no later child can offer
				// more, so it stops.
				if( !data.willAcceptAssignments( current_confidence)) {
					if( getMaximumConfidence().isBetterThan( current_confidence)) {
						continue;
					}
					// Nothing left to loop through, we've already found
					//  a best quality match.
					break;
				}
				child.findAssignments( harness, source, data);
			} catch( CancelledOperationException ex) {
				throw ex;
			} catch( RuntimeException ex) {
				if( _graceful_failures) {
					Debug.log.out( "CompositeFieldConfigurationDetector.findAssignments - configuration detector failure", ex); //$NON-NLS-1$
				} else {
					throw ex;
				}
			}
		}
	}
}
