/*
 * Identifies a step by a random UUID created with each instance, so two separately constructed ids
 * differ. Equality, hashing, ordering and text all come from that UUID, and the UUID travels with
 * serialization.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * <p>Provides a way to uniquely identify a {@link Step} without using the
 * {@link Object#hashCode} value or a {@code List}/tree index.
 */
public class StepID implements ToStepID, Serializable, Comparable<StepID> {
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof StepID))
      return false;

    StepID o = (StepID)other;
    return _id.equals(o._id);
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }

  @Override
  public String toString() {
    return _id.toString();
  }

  @Override
  public StepID toStepID() {
    return this;
  }

  @Override
  public int compareTo(StepID o) {
    return this._id.compareTo(o._id);
  }

  private final UUID _id = UUID.randomUUID();

  private static final long serialVersionUID = 1181920120520944927L;
  
  public static Set<StepID> resolveAll (Collection<? extends ToStepID> steps) {
    // Collects the ids of the given references into a set, collapsing duplicates; an empty
    // collection gives an empty set.
    Set<StepID> results = new HashSet<StepID>();
    for (ToStepID step : steps)
      results.add(step.toStepID());
    
    return results;
  }
}
