/*
 * Keeps every reported assignment, grouped by confidence in an EnumMap, so iteration follows the
 * enum's declaration order. The earliest-declared confidence that holds an assignment counts as
 * the best, and the first assignment added under it is the best assignment. Because it never
 * refuses assignments, detectors that feed it run until their input runs out.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CumulativeAssignmentCollector implements AssignmentCollector {

	/**
	 * A confidence's list is created lazily on first use and always receives an element right
	 * away.
	 */
	public void addAssignment(Assignment assignment, AssignmentConfidence confidence) {
		if(assignment == null)
			throw new NullPointerException("assignment");
		List<Assignment> assignments = _assignments.get(confidence);
		if(assignments == null) {
			assignments = new ArrayList<Assignment>(5);
			_assignments.put(confidence, assignments);
		}
		assignments.add(assignment);
	}

	public Assignment getBestAssignment() {
		if(!_assignments.isEmpty()) {
			for(List<Assignment> a : _assignments.values())
				if(!a.isEmpty())
					return a.get(0);
		}
		return null;
	}

	public AssignmentConfidence getBestConfidence() {
		if(!_assignments.isEmpty()) {
			for(Map.Entry<AssignmentConfidence,List<Assignment>> a : _assignments.entrySet())
				if(!a.getValue().isEmpty())
					return a.getKey();
		}
		return null;
	}

	public boolean hasMetConfidence(AssignmentConfidence confidence) {
		if(confidence == null)
			throw new NullPointerException("confidence");
		AssignmentConfidence best = getBestConfidence();
		// compareTo on an enum compares declaration order. A best confidence declared at or before
		// the threshold therefore meets it.
		return (best != null && best.compareTo(confidence) <= 0);
	}

	public boolean willAcceptAssignments(AssignmentConfidence threshhold) {
		// Always true, so loops that depend on this collector end only when their own input runs
		// out.
		return true;
	}

	public Map<AssignmentConfidence, Collection<Assignment>> getAssignmentsByConfidence() {
		if(_assignments.isEmpty())
			return Collections.emptyMap();		
		Map<AssignmentConfidence, Collection<Assignment>> clone = 
			new EnumMap<AssignmentConfidence,Collection<Assignment>>(AssignmentConfidence.class);
		for(Map.Entry<AssignmentConfidence,List<Assignment>> ent : _assignments.entrySet()) {
			List<Assignment> raw = ent.getValue();
			if(raw.isEmpty())
				continue;
			// Each value is a read-only view of the live list, so assignments added later show
			// through it.
			clone.put(ent.getKey(), Collections.unmodifiableCollection(raw));
		}
		return clone;
	}

	/**
	 * Each list keeps assignments in the order they were added.
	 */
	private final Map<AssignmentConfidence,List<Assignment>> _assignments =
		new EnumMap<AssignmentConfidence,List<Assignment>>(AssignmentConfidence.class);
}
