/*
 * Holds per-step execution state for one context: a key-value map, used for the "finished" flag,
 * and a prepare-succeeded flag that starts true, so a step that was never prepared still performs.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Stores step-specific state for a single {@link SteppedTestcaseExecutionContext}.
 *
 */
public class StepState {
  public void putValue (Object key, Object value) {
    _values.put(key, value);
  }

  public Object getValue (Object key) {
    return _values.get(key);
  }

  public void setPrepareSucceeded (boolean succeeded) {
    _prepare_succeeded = succeeded;
  }

  public boolean isPrepareSucceeded () {
    return _prepare_succeeded;
  }

  private Map _values = new HashMap();
  private boolean _prepare_succeeded = true;
}
