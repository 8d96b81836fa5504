package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.StepState;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepCompleteEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEventType;

import java.util.List;
import java.util.Stack;

/**
 * Stack of step contexts. Essentially the runtime representation of the stack of compound step (loops, if blocks)
 * for a particular virtual user as the testcase executes.
 * 
 * Also controls advancing the pointer through the testcase, including executing loops and if statements.
 *
 */
public class StepContextStack
{
	
	/**
	 * Events are recorded here, and it supplies the testcase and virtual user that decisions are
	 * made against.
	 */
	private final SteppedTestcaseExecutionContext _execution_context;
	public StepContextStack(SteppedTestcaseExecutionContext context)
	{
	  _execution_context = context; 
	}
	
	public Step getCurrentStep()
	{
		// An empty stack means the testcase has finished or has not started, so there is no
		// current step.
		if( _context_stack.size() == 0)
			return null;
		else
			return _context_stack.peek().getStepPointer().getCurrentStep();
	}

	/**
	 * advance the pointer through the testcase until a step requests it to be paused 
	 */
	public void advanceToNextStep()
	{
		while (!_context_stack.empty())
		{
			// A compound step is entered only if it has children and its shouldEnter check passes.
			// Otherwise it is treated like a plain step and skipped over.
			if ( (getCurrentStep() instanceof CompoundStep) && 
					(getCurrentStep().getChildSteps().size() > 0) &&
					((CompoundStep)getCurrentStep()).shouldEnter(_execution_context)
			   )
			{
				// Pushing a context makes the pointer rest on the compound step's first child.
				// That child becomes the new current step.
				_context_stack.push(new StepContext(_execution_context.getTestcase(), (CompoundStep)getCurrentStep()));
				return;
			} else
			{
				// Advancing past the last child pops the context and keeps looping, so the
				// parent's own pointer moves on next.
				if (_context_stack.peek().getStepPointer().advance())
				{
					// we found an then next selected node, break out and pick it up on the next loop
					_context_stack.peek().clearStepState(getCurrentStep()); // clear state for next iteration thru this node
					return;
				} else
				{
					// we fell off the end of this block without hitting anything. time to pop this step context and keep going
					CompoundStep parent = _context_stack.pop().getParentStep();
					// The root context may have no parent, so exit is skipped. A completion event
					// is still recorded, possibly with a null parent.
					if (parent != null)
						parent.exit(_execution_context);
					_execution_context.recordEvent(new BrowserTestcaseStepCompleteEvent(parent,BrowserTestcaseStepCompleteEvent.CompletionStatus.Success));
				} 
			}
		}
	}
	
	//***** STATE MANAGEMENT *****
	/**
	 * start executing this testcase on a new virtual user.
	 */
	public void start()
	{
		// The testcase root must be a CompoundStep; a different type throws ClassCastException.
		_root = (CompoundStep)_execution_context.getVirtualUser().getTestCase().toStep();
		StepContext c = new StepContext(_execution_context.getTestcase(), _root);
		_context_stack.push(c);
		_execution_context.recordEvent(new BrowserTestcaseStepEvent(BrowserTestcaseStepEventType.Start, _root));
	}
	
	public StepState getStepState(Step step)
	{
		if (step == null)
			step = getCurrentStep();

		// Once the stack is empty, every lookup shares a single root state object.
		if (_context_stack.isEmpty())
			return _root_step_state;

		return _context_stack.peek().getStepState(step);
	}
	/*
	 * * * STEP EDITING STUFF * * * *
	 * 
	 * The methods below are used when editing a recording. Primarily to support the scenario where you want to jump
	 * forward in a recording.
	 * 
	 * However, most of the time, you don't want to just jump forward, you want to be able to just
	 * make an edit and then carry on from right there without having to jump forward.
	 * 
	 * The problem with this is that when you edit a Testcase, all of the Step objects are thrown out and
	 * regenerated. As a result, none of the old step stuff works.
	 * 
	 * In order to support this we have to:
	 * 1) Remember what step we were on before we started editing
	 * 2) Rebuild our stack in terms of the [possibly new] structure of this Step
	 * 
	 *    Of course, this has to rebuild the whole stack from top to bottom, since our stack is in the old
	 *    hierarchy.
	 */
	/**
	 * Jump to a new step
	 */
	public void gotoStep(Step newgoto)
	{
		// Requires a current step. If the stack is empty, getCurrentStep returns null and this
		// call throws NullPointerException.
		if (getCurrentStep().toStepID().equals(newgoto.toStepID()))
			return;

		rebuildStackToStep(newgoto.toStepID(), _execution_context.getTestcase());
	}


	/**
	 * The Testcase has been edited. Adjust our stack to recompose for the edits
	 */
	public void adjustToEdit()
	{
		// empty stack? leave it alone
		if (_context_stack.isEmpty())
			return;

		// Fetch the StepId of the Step we were on when we started editing. Because of the way edits work,
		// the Step Object that referrs to this ID was discarded, but we still have the ID, which is constant
		// across edits.
		StepID oldstepid = _context_stack.peek().getStepPointer().getCurrentStepID();

		// fetch the new testcase
		SteppedTestcase tc = _execution_context.getVirtualUser().getTestCase();

		// find the Step that was at this id
		Step currentstep = null;
		// A null id means the pointer had run off the end of its block.
		if (oldstepid != null)
			currentstep = tc.getStep(oldstepid);

		if (currentstep == null)
		{
			// can not find that step anymore. 
			StepID newstepid = findNextStepInNewTestcase(oldstepid, tc);
			// The old step is gone, so resume from the nearest surviving step that followed it in
			// the old tree order.
			rebuildStackToStep(newstepid, tc);
		} else
		{
			// can find that step in the new testcase. use it!
			rebuildStackToStep(oldstepid, tc);
		}

		// refresh the root step
		_root = (CompoundStep) tc.toStep();
	}



	/**
	 * Easy little method to rebuild the runtime Stack up to a certain Step in the [new] Steps. We use this
	 * whenever changing the structure of the Step objects, as the would happens during a rebuild
	 */
	private void rebuildStackToStep(StepID newstepid, SteppedTestcase tc)
	{
		// The old stack is kept until the new one is built completely. Per-step state is then
		// carried over from matching contexts.
		Stack<StepContext> newstack = new Stack<StepContext>();
		addToStack(newstack, _context_stack, newstepid, tc.toStep(), tc);
		_context_stack = newstack;
	}

	/**
	 * Unfortunately, we have two representations here. This is from the runtime standpoint.
	 * The problem with this is that we built it in terms of the OLD hierarchy. Since the hierarchy
	 * has changed, we need to find the NEW versions.
	 *
	 * It's easiest to do this by rebuilding the stack of StepContexts out of the new version of the Steps,
	 * but reusing the old runtime data. This locates the old versions based on the Steps having
	 * the same StepID. We don't want the old ones (Stack<StepContexts), we want to build a NEW stack out of the new ones.
	 */
	private void addToStack(Stack<StepContext> newstack, Stack<StepContext> oldstack, StepID find, Step input, SteppedTestcase tc)
	{
		// find the corrponding Step Context in the oldstack - this is likely the only
		// constant (ie: the StepState) that we have 
		StepContext sc = findStepContextInStack(input, oldstack);
		// The input step must be a CompoundStep here, since only compound steps have contexts.
		if (sc == null) {
			// newly inserted loops, for example, might not be there. 
			sc = new StepContext(tc, (CompoundStep)input);
		}

		// now find the child that currently owns the Step we're looking for.
		// This will be sort of like an entry in the stack
		Step entry = null;
		for (Step childstep : input.getChildSteps())
		{
			// Picks the first child whose subtree holds the target. The pointer of the reused or
			// new context is moved onto it.
			if (childstep.contains(find))
			{
				entry = childstep;
				sc.getStepPointer().gotoStep(entry);
				break;
			}
		}
		// If this happens, we have no way to recover. This is probably the result of deleting a Step.
		if (entry == null) {
			// This check only adds a log line; the exception below is thrown either way.
			if (!tc.toStep().contains(find.toStepID())) {
				// we're trying to jump to a Step node that doesnt even exist in the [new] testcase
Debug.log.out("StepContextStack.addToStack() - wow...it's not even in the testcase :(");
			}
			throw new IllegalStateException("Could not find the target in the list of children for this step!");
		}

		newstack.push(sc);
		// break out once we've reached the end
		if (entry.toStepID().equals(find))
			return;

		// this entry points to another CompoundStep - recursively keep going
		if (entry instanceof CompoundStep) {
			// A non-compound child that is not the target ends the walk without reaching it.
			addToStack(newstack, oldstack, find, entry, tc);
		}
		
	}

	/**
	 * As above, this finds a StepContext in the OLD stack that corresponds to the passed-in Step.
	 */
	private StepContext findStepContextInStack(Step input, Stack<StepContext> oldstack)
	{
		// Matches by parent StepID because the Step objects are new after an edit. The first
		// matching context wins.
		for (StepContext sc : oldstack) 
		{
			CompoundStep s = sc.getParentStep();
			
			if (s == null)
				continue;

			if (s.toStepID().equals(input.toStepID()))
				return sc;
		}
		return null;
	}


	/**
	 * Find a StepID [in the new Steps] that best matches the passed in oldstepid. This makes the assumption that
	 * Testcase edits are primarily additive, and attempts to discover a StepId that has been created since this
	 * StepId was created.
	 * 
	 * Ideally, it would be nice to be able to track exactly what Step had been replaced with a new StepId, but we'll
	 * tackle that problem later.
	 */
	private StepID findNextStepInNewTestcase(ToStepID oldstepid, SteppedTestcase tc)
	{
		// Uses the pre-edit root, so the scan follows the old tree order. _root is refreshed only
		// after rebuilding.
		CompoundStep stackbase = _root;
		// find the Step that used to be this id. we'll use that as a base point
		// to work sort of forwards from
		List<Step> fulllist = Steps.getAllDescendants(stackbase);
		if (!stackbase.contains(oldstepid))
			throw new IllegalArgumentException("Unable to find the step in the old Step hierarchy");

		Step oldstep = stackbase.getStep(oldstepid);
		// Scans forward in old pre-order. The first following step whose id still exists in the
		// new tree is the resume point.
		int i = fulllist.indexOf(oldstep);
		// find something valid that should be in the new tree that is right after
		// the StepId that used to be there.
		for (int j = i + 1; j < fulllist.size(); ++j)
		{
			// search for this id
			Step succ = tc.getStep(fulllist.get(j).toStepID());
			if (succ != null)
				return succ.toStepID();
		}

		// nothing after the old step survived the edit; fall back to the last step of the new testcase
List<Step> testcase_steps = Steps.getAllDescendants(tc.toStep());
// Throws if the new testcase has no steps, because the list is empty.
return testcase_steps.get(testcase_steps.size() - 1).toStepID();

	}

	
	
	
	/**
	 * This is the main data structure that tracks the state of the visit. This gets updated whenever the
	 * user navigates into / out of loop blocks.
	 */
	private Stack<StepContext> _context_stack = new Stack<StepContext>();
	/**
	 * State returned by getStepState whenever the stack is empty.
	 */
	private StepState _root_step_state = new StepState();
	private CompoundStep _root;

	
	
	
	
}
