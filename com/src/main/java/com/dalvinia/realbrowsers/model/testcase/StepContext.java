package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.StepState;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime context of a compound step: a pointer to its current child plus the state kept for each child step
 */
public class StepContext
{
	private StepPointer _pointer;
	
	public StepContext(SteppedTestcase parent, CompoundStep step)
	{
		_pointer = new StepPointer(parent, step);
	}
	
	public StepPointer getStepPointer() {
		return _pointer;
	}
	
	public CompoundStep getParentStep()
	{
		return _pointer.getParentStep();
	}
	
	/**
	 * Creates state lazily on first access, keyed by StepID so it survives when Step objects are
	 * rebuilt.
	 */
	public StepState getStepState(Step step)
	{
		StepState s = _state.get(step.toStepID());
		if (s == null) {
			s = new StepState();
			_state.put(step.toStepID(), s);
		}
		return s;
	}
	
	public void clearStepState(Step step)
	{
		// Stores null rather than removing the entry. The next getStepState call still sees null
		// and creates fresh state.
		_state.put(step.toStepID(), null);
	}
	
	private Map<StepID,StepState> _state = new HashMap<StepID, StepState>();

}
