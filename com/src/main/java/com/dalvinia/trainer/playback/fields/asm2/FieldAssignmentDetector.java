package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Set;

/**
 * Detector that proposes assignments for a single field by searching a given experiment's sources.
 */
public interface FieldAssignmentDetector extends FieldAssignmentFactory {

  /**
   * Add a field assignment to the specified field within the specified experiment.
   * @param field the targeted field that will consume the assignment
   * @param home the assignment home for the experiment within which field assignments are be added
   * @param assignments the assignment sink for proposed field assignments
   */
  void findAssignments(FieldSource field, AssignmentSource home,
      AssignmentCollector assignments);

  /**
   * @return the field equivalency families that this detector may use or produce.
   *   These field equivalency families will be used in the prioritization of field assignment.
   */
  Set<String> getFieldEquivalencyFamilies();

}
