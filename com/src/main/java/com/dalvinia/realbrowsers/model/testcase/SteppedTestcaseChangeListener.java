/*
 * Callback contract for observers of a stepped testcase: called after each committed step edit,
 * and asked to highlight given steps.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Set;

public interface SteppedTestcaseChangeListener {

	public void stepsEdited(Modification<Step> modification);
	public void bringUserAttentionToSteps(Set<Step> items);
}
