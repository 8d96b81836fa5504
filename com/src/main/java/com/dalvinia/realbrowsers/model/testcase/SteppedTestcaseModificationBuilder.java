package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Records edits to an immutable Step tree. Each builder wraps one step, and its edits are merged
 * into _edit and repeated as list edits on each ancestor, so the root's modification rebuilds the
 * whole tree.
 */
public final class SteppedTestcaseModificationBuilder implements ToStep, Modification<Step> {

	public SteppedTestcaseModificationBuilder(ToStep root){
		this._this = root.toStep();
		this._parent = null;
	}

	private SteppedTestcaseModificationBuilder(SteppedTestcaseModificationBuilder parent, ToStep step){
		this._this = step.toStep();
		this._parent = parent;
	}

	public SteppedTestcaseModificationBuilder getParent(){
		return this._parent;
	}

	@Override
	public Step modify(Step target) {
		// Modifications built from a child builder describe only that subtree, so applying one to
		// a step with another ID is rejected.
		if(!target.toStepID().equals(this.toStepID())){
			throw new IllegalArgumentException("Attempting to modify a different step. Expected " + this.toStepID() + " but found " + target.toStepID() + ". Did you build this with the root step?");
		}

		return this._edit.modify(target);
	}

	/**
	 * Apply the given modification to this step, and propagate
	 * the change up through the ancestors.
	 *
	 * @param modification
	 */
	public void modify(Modification<Step> modification) {
		// Merge the given modification with the current modification
		this._edit = Modifications.merge(this._edit, modification);

		// Propagate my current change up to my ancestors, to affect my corresponding Step
		if (getParent() != null){
			// The parent replaces the child entry whose IDs contain this step's ID. The parent
			// then propagates that change further up in the same way.
			getParent().modifyStructure(new ModifyFromParent(this._this, new Modification<Step>(){

				@Override
				public Step modify(Step step) {
					return SteppedTestcaseModificationBuilder.modify(modification, step);
				}
			}));
		}
	}

	public void modifyStructure(final Modification<List<Step>> modification){
		modify(new Modification<Step>(){
			@Override
			public Step modify(Step step) {
				if (step instanceof CompoundStep){
					List<Step> list = new ArrayList<Step>(step.getChildSteps());
					list = modification.modify(list);
					// Rebuilds a CompoundStep from a modified copy of the children, leaving the
					// original list unchanged. A non-compound step is returned as it is.
					return new CompoundStep(step, list);
				}

				// If there aren't any children, then the modification doesn't affect anything
				return step;
			}
		});
	}

	/**
	 * Modify all steps that match the given StepIDs
	 * @param steps_to_modify
	 * @param modification
	 */
	public void modify(Collection<? extends ToStepID> steps_to_modify, final Modification<Step> modification){
		modify_(StepID.resolveAll(steps_to_modify), modification);
	}

	private void modify_(Collection<StepID> steps_to_modify, Modification<Step> modification) {
		// If none of the identifiers are in my step tree, don't descend
		if(Collections.disjoint(steps_to_modify, getIds())){
			return;
		}

		for(SteppedTestcaseModificationBuilder child : getChildSteps()){
			child.modify_(steps_to_modify, modification);
		}

		if(steps_to_modify.contains(toStepID())){
			modify(modification);
		}
	}

	/**
	 * Retrieve builders for the immediate children of this Step.
	 * @return
	 */
	@Override
	public List<SteppedTestcaseModificationBuilder> getChildSteps(){
		List<SteppedTestcaseModificationBuilder> children = new ArrayList<SteppedTestcaseModificationBuilder>();

		for(ToStep child : this._this.getChildSteps()){
			// New builders are made on each call, so edits through them reach this builder only
			// through parent propagation, not through shared state.
			children.add(new SteppedTestcaseModificationBuilder(this, child.toStep()));
		}

		return children;
	}

	/**
	 * Retreive the set of Step IDs identifying this Step
	 * @return
	 */
	public Set<StepID> getIds(){
		return toStep().getAllIds();
	}

	@Override
	public StepID toStepID() {
		return toStep().toStepID();
	}

	@Override
	public Step toStep() {
		return _this;
	}

	/**
	 * Convert a path through a Tree (usually from Steps.search) to a SteppedTestcaseModificationBuilder
	 *
	 * @param path
	 * @return
	 */
	private SteppedTestcaseModificationBuilder fromPath(List<Step> path) {
		// Wind up creating a "model" along the lines we're pointing to
		Iterator<Step> first = path.iterator();
		// Assumes the path is not empty and that its first element is this builder's step. An
		// empty path throws NoSuchElementException.
		first.next(); // Drop the first one, which is the root which we're assuming was set up as our this

		SteppedTestcaseModificationBuilder sm = this;

		while(first.hasNext()){
			sm = new SteppedTestcaseModificationBuilder(sm, first.next());
		}

		return sm;
	}

	/**
	 * Find the Step matching the given StepID, and return
	 * a modelled Step.
	 *
	 * @param target_step_id
	 * @return
	 */
	public SteppedTestcaseModificationBuilder find(ToStepID target_step_id){
		return fromPath(Steps.search(toStep(), target_step_id));
	}

	/**
	 * Find the set of Steps matching the given StepIDs and as
	 * a list of modelled Steps.
	 *
	 * @param target_step_ids
	 * @return
	 */
	public List<SteppedTestcaseModificationBuilder> find(Collection<? extends ToStepID> target_step_ids){
		List<SteppedTestcaseModificationBuilder> matches = new ArrayList<SteppedTestcaseModificationBuilder>();

		List<List<Step>> paths = Steps.search(toStep(), target_step_ids);

		for(List<Step> path : paths){
			matches.add(fromPath(path));
		}

		return matches;
	}

	/**
	 * Delete this node from its tree
	 */
	public void delete(){
		// Calling this on the root builder fails because it has no parent. The same applies to
		// insertBefore and insertAfter.
		getParent().modifyStructure(Modifications.delete(this.toStep()));
	}

	/**
	 * Attempt to delete all Steps that
	 * match the given StepIDs, and
	 * are descendents of this node
	 *
	 * @param target_step_ids
	 */
	public void delete(Collection<? extends ToStepID> target_step_ids){
		for(SteppedTestcaseModificationBuilder sm : find(target_step_ids)){
			sm.delete();
		}
	}

	/**
	 * Insert new step trees before this one
	 *
	 * @param steps
	 */
	public void insertBefore(List<? extends ToStep> steps){
		List<Step> _steps = Steps.toSteps(steps);
		getParent().modifyStructure(Modifications.insertBefore(this.toStep(), _steps));
	}

	public void insertAfter(List<? extends ToStep> steps){
		List<Step> _steps = Steps.toSteps(steps);

		getParent().modifyStructure(Modifications.insertAfter(this.toStep(), _steps));
	}


	private final class ModifyFromParent implements Modification<List<Step>>{

		private final Modification<Step>	_modification;
		private final StepID							_step_id;

		public ModifyFromParent(ToStepID target_id, Modification<Step> modification){
			this._step_id = target_id.toStepID();
			this._modification = modification;
		}

		@Override
		public List<Step> modify(List<Step> steps) {
			for(int s=0; s<steps.size(); s++){
				// Matches any child whose subtree IDs contain the target, not only the child's own
				// ID.
				if (steps.get(s).getAllIds().contains(_step_id)){
					steps.set(s, _modification.modify(steps.get(s)));
				}
			}
			return steps;
		}

	}

	public static Step modify(Modification<Step> modification, Step step){
		if (step instanceof CompoundStep){
			// A compound step is copied before the modification is applied, so the modification
			// never works on the original instance.
			return modification.modify(new CompoundStep(step, step.getChildSteps()));
		}else{
			return Modifications.modify(modification, step);
		}
	}

	private		 	 	Modification<Step>								_edit = Modifications.identity();
	private final   	Step							_this;
	private final		SteppedTestcaseModificationBuilder	_parent;
}
