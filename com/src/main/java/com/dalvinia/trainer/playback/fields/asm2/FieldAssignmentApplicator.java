package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.Counter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
   * The state maintainer through a process of field splitting and assigning so that
   * dependencies between fields can be worked.  In order to achieve the
   * right handling when working with field coupling (e.g. overlaps and
   * splits), a {@link FieldAssignmentApplicator} should be used as the context when handling
   * new assignments found as well as those that are loaded as the result of a coupled
   * field splitting via subfields.  This allows the correct inclusion of dependency linked
   * assignments which otherwise would be excluded.<p>
   *
*/
class FieldAssignmentApplicator {

  /**
   * Shared by all contexts from this applicator, so variable names are unique across the whole
   * assignment run.
   */
  final Counter<String> _variable_name_counter = new Counter<>();

  class UsableContext extends AssignmentContext {
    UsableContext(FieldFacade field) {
      super(field);
    }

    @Override
    String createUniqueVariableName(String label) {
      String unique_name;
      {
        int index;
        // Produces "# label [n]". It retries while that exact name has itself been counted as a
        // label, so a generated name never collides with a label that already looks generated.
        do {
          index = _variable_name_counter.count(label);
          unique_name = "# " + label + " [" + index + "]";
        } while (_variable_name_counter.getCount(unique_name) != 0);
      }
      return unique_name;
    }

    @Override
    public void assignFields(FieldAssignmentMap map) {
      if (DEBUG_ASSIGNMENTS) {
        Debug.log.out("FieldAssignmentApplicator - processing assignments for sub-map: "
            + map);
      }
      map.assignFields(FieldAssignmentApplicator.this);
      if (DEBUG_ASSIGNMENTS) {
        Debug.log.out("FieldAssignmentApplicator - sub-map assignments completed for: "
            + map);
      }
    }

  }

  private final Set<FieldFacade> _assigned_fields = new HashSet<>();
  private final Set<FieldFacade> _unsatisfied_resolutions_in_progress = new HashSet<>();
  private final Map<FieldFacade, Assignment> _pending_assignments = new HashMap<>();
  private final Map<Assignment,Assignment> _fullfilled_assignments = new HashMap<>();


  public void assignField(FieldFacade field, Assignment assignment) {
    // A null assignment marks the field as assigned with nothing configured. Otherwise the
    // assignment waits until every field it depends on is assigned.
    if (assignment == null || _assigned_fields.containsAll(assignment.getDependancies())) {
      if (completeAssignment(field, assignment)) {
        resolvePendingAssignments();
      }
    } else {
      // resolve deferred
      _pending_assignments.put(field, assignment);
    }
  }

  private boolean completeAssignment(final FieldFacade field, final Assignment assignment) {
    if (assignment != null) {
      try {
        AssignmentContext context = new UsableContext(field);
        {
          // initialize the chossen assignment objects if needed
          Assignment resolved = _fullfilled_assignments.get(assignment);
          if (resolved == null) {
            assignment.initalizeSourcePrerequisites(context);
            _fullfilled_assignments.put(assignment, assignment);
            resolved = assignment;
          }
          // perform the assignment
          resolved.configureField(context);
        }
      } catch (final RuntimeException ex) {
        Debug.log.out("FieldAssignmentApplicator - could not complete assignment for field: " + field
            + " to " + assignment, ex);
        // A failed assignment leaves the field unassigned, so dependants of it stay pending.
        return false;
      }
    }
    // Returns false for a field that was already assigned, which skips the re-scan of pending
    // assignments.
    return _assigned_fields.add(field);
  }

  private boolean resolveAndAssignWithUnsatisfiedDependencies(final FieldFacade rvfield,
      final Assignment rvassignment) {
    // The in-progress set detects cycles during the recursive resolution below.
    if (!_unsatisfied_resolutions_in_progress.add(rvfield)) {
      Debug.log.out("FieldAssignmentApplicator - duplicate calls to resolve same field");
    }
    boolean rvResolvedSome = false;
    Set<FieldFacade> unresolvedDependencies = new HashSet<>(rvassignment.getDependancies());
    unresolvedDependencies.removeAll(_assigned_fields);
    for (FieldFacade dependency : unresolvedDependencies) {
      // lookup the pending assignment options
      Assignment pendingAssignment = _pending_assignments.remove(dependency);
      if (pendingAssignment == null) {
        if (_unsatisfied_resolutions_in_progress.contains(dependency)) {
          // discard circular dependency forcing an abandonement
          Debug.log.out("FieldAssignmentApplicator - found circular field assignment dependency between "
              + dependency + " and " + rvfield + "(with assignment " + rvassignment
              + "). The dependency cycle will be broken arbitrarily.");
        }
        continue;
      }
      rvResolvedSome = true;
      // complete the implicit assignment for the dependant
      resolveAndAssignWithUnsatisfiedDependencies(dependency, pendingAssignment);
    }
    // complete the assignment for the current field
    completeAssignment(rvfield, rvassignment);
    _unsatisfied_resolutions_in_progress.remove(rvfield);
    return rvResolvedSome;
  }

  /**
  * Complex dependency resolution algorithm for when no new fields can be assigned
  * and there must be a dependency resolution deadlock (circular dependency).  In
  * this case, it is necessary to nominate an assignment to resolve based on its
  * dependencies already being resolved.<p>
  */
  public void resolveWithUnsatisfiedDependencies() {
    if (_pending_assignments.isEmpty()) {
      return;
    }
    do {
      boolean resolved = false;
      for (final Iterator<Map.Entry<FieldFacade, Assignment>> pending_iter =
          _pending_assignments.entrySet().iterator(); pending_iter.hasNext();) {
        final Map.Entry<FieldFacade, Assignment> pending_entry = pending_iter.next();
        final FieldFacade deferred_field = pending_entry.getKey();
        final Assignment deferred_assignment = pending_entry.getValue();

        // remove the item from the unassigned fields
        pending_iter.remove();

        // Entries that resolved no dependency are still assigned and removed. Only an entry that
        // did resolve something ends this pass, and the loop then starts over.
        if (!resolveAndAssignWithUnsatisfiedDependencies(deferred_field, deferred_assignment)) {
          continue;
        }
        // after resolving a dependency under deadlock condition, break out
        // in order to perform the simple algorithm
        resolved = true;
        break;
      }
      if (!resolved) {
        // no new dependency resolutions occurred, breaking out
        break;
      }
      // new assignments were found, try to find additional good assignments using
      // the simpler non-dependency-deadlock resolution algorithm first
    } while (true);
  }

  /** Resolve the pending assignments which are assignable.<p>
  *
  */
  private void resolvePendingAssignments() {
    if (_pending_assignments.isEmpty()) {
      return;
    }
    // iterate while there are pending assignments which can be made with new dependencies met
    Set<Map.Entry<FieldFacade, Assignment>> pending_entries = _pending_assignments.entrySet();
    do {
      boolean resolved = false;
      for (final Iterator<Map.Entry<FieldFacade, Assignment>> pending_iter =
          pending_entries.iterator(); pending_iter.hasNext();) {
        final Map.Entry<FieldFacade, Assignment> pending_entry = pending_iter.next();
        final Assignment deferred_assignment = pending_entry.getValue();

        // Entries run as soon as their dependencies are met, and passes repeat until a pass
        // assigns nothing new, since each assignment can unblock others.
        if (!_assigned_fields.containsAll(deferred_assignment.getDependancies())) {
          continue;
        }
        // remove the item from the unassigned fields
        completeAssignment(pending_entry.getKey(), deferred_assignment);
        pending_iter.remove();
        resolved = true;
      }
      if (!resolved) {
        // no new dependency resolutions occurred, breaking out
        break;
      }
    } while (true);
  }
}
