package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;

/**
 * Utility class for StepContext which contains just the pointer information to allow the virtual user to work their way down the testcase tree
 */
public class StepPointer 
{
	/**
	 * Steps are resolved by StepID through the testcase on every access, so the pointer follows
	 * whatever Step objects exist now.
	 */
	private SteppedTestcase _testcase;
	/** The parent step whose children we are pointing at. */
	private StepID _parent_step_id;
	private StepID _current_step_id;
	
	/**
	 * Set up the pointer for this step
	 */
	public StepPointer(SteppedTestcase testcase, CompoundStep given)
	{
		_testcase = testcase;
		_parent_step_id = given.toStepID();
		
		// point to the first child
		_current_step_id = testcase.getStep(_parent_step_id).getChildSteps().get(0).toStepID();
	}
	
	public void gotoStep(Step s)
	{
		// Requires s to be a direct child of the parent. Deeper descendants are rejected.
		int i = getParentStep().getChildSteps().indexOf(s);
		if (i == -1)
			throw new IllegalArgumentException("Step not found: " + s.getDescription());

		_current_step_id = s.toStepID();
	}
	
	public CompoundStep getParentStep() {	
		return (CompoundStep)_testcase.getStep(_parent_step_id);
	}
	
	public Step getCurrentStep() {	
		return _testcase.getStep(_current_step_id);	
	}
	
	public boolean advance() 
	{
		CompoundStep parent = getParentStep();
		
		// If the current step is missing, indexOf gives -1 and the pointer restarts at the first
		// child.
		int i = parent.getChildSteps().indexOf(getCurrentStep()) + 1;

		if (i < parent.getChildSteps().size())
		{
			_current_step_id = parent.getChildSteps().get(i).toStepID();
			return true;
		} else
		{
			// A null current id marks the end of the block. Later getCurrentStep calls depend on
			// how the testcase handles a null id.
			_current_step_id = null;
			return false; // reached the end
		}			
	}
	
	public StepID getCurrentStepID() 
	{
	  return _current_step_id;
	}
	

}
