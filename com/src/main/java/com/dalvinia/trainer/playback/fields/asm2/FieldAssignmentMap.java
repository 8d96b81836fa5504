package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maps each field to the collector of candidate assignments found for it. At most one collector is
 * kept per field, and a later add replaces the earlier one.
 */
public class FieldAssignmentMap {
	private final Map<FieldFacade, AssignmentCollector> _assignments;

	public FieldAssignmentMap(boolean parallel_fields) {
		Map<FieldFacade, AssignmentCollector> assignments = new HashMap<FieldFacade, AssignmentCollector>();
		if(parallel_fields) {
			// With parallel fields, single operations are synchronized. Iteration still needs the
			// explicit lock on the map, which is done below.
			assignments = Collections.synchronizedMap(assignments);
		}
		_assignments = assignments;
	}

	public void assignFields(FieldAssignmentApplicator applicator) {
		synchronized(_assignments) {
			for(Map.Entry<FieldFacade, AssignmentCollector> assignment : _assignments.entrySet()) {
				applicator.assignField(assignment.getKey(), assignment.getValue().getBestAssignment());
			}
		}
	}

	public void addAssignment(FieldFacade field, AssignmentCollector assignment) {
		if(field == null) { throw new NullPointerException("field"); }
		if(assignment == null) { throw new NullPointerException("assignment"); }

		_assignments.put(field, assignment);
	}

	/**
	 * Adds all the assignments in the given assignment map to this assignment map.
	 * The state of this map and the assignment map should of course be compatible.
	 * @param assignment_map A map to fold into this one.
	 */
	public void mergeAssignments(FieldAssignmentMap assignment_map) {
		// Entries from the other map win on key clashes. The other map is read without taking its
		// lock.
		_assignments.putAll(assignment_map._assignments);
	}

	public Set<FieldFacade> getFields() {
		// This is a live read-only view. Iterating it on a parallel map needs external
		// synchronization on the map.
		return Collections.unmodifiableSet(_assignments.keySet());
	}

	public Assignment getBestAssignment(FieldFacade field) {
		final AssignmentCollector collector = _assignments.get(field);
		if(collector == null) { return null; }

		return collector.getBestAssignment();
	}

	public int size() {
		return _assignments.size();
	}

	/**
	 * Removes all the assignments which don't actually alter the assigned field. These assignments can be applied
	 * without much risk because no replacements or adjustments are performed.
	 * For example, an XML or JSON element assignment with a long path to the target element that results
	 * in a re-written request that has the same content cannot cause harm when the value is assigned to the element.
	 * In fact, this assignment is harmless even if there are multiple fields that would be controlled by such an assignment.
	 * Yet, applying all those NOOP (No Operation) assignments would slow down the field assignment and would unnecessarily increase the
	 * memory footprint of a test case (when the assignments are persisted). So, by stripping no op assignments out of a map
	 * before saving the assignments, you can reduce the size of an assignment map to a more managable number.
	 * @return True if the assignment map has been cleared as a result of pruning; false if at least one assignment is left.
	 */
	public boolean pruneNoOps() {
		synchronized(_assignments) {
			for(Iterator<Map.Entry<FieldFacade, AssignmentCollector>> assignments_iterator = _assignments.entrySet().iterator(); assignments_iterator.hasNext();) {
				final Map.Entry<FieldFacade, AssignmentCollector> assignment = assignments_iterator.next();
				final Assignment best_assignment = assignment.getValue().getBestAssignment();
				// Fields with no best assignment are dropped too, not just no-ops.
				if(best_assignment == null || best_assignment.canPruneAsNoOp(assignment.getKey())) {
					assignments_iterator.remove();
				}
			}

			return _assignments.isEmpty();
		}
	}
}
