/*
 * Checks a condition during a stepped testcase and fails the step with a VerificationFailure when
 * it does not hold. performAction evaluates the Condition against the execution context. When an
 * optional custom failure message is set, it replaces the condition's own result text. The data
 * source hooks expose and rewrite only that message, and the static CONDITION selector reads and
 * writes the condition of a step that wraps this action.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ConditionEvaluationResult;
import com.dalvinia.realbrowsers.model.conditions.ElementExistsCondition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.exceptions.VerificationFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

public class VerifyAction extends BaseBrowserAction {
	public VerifyAction() {
		// The no-argument form starts with an element-exists check whose locator takes the fixed
		// value "id", so toString and performAction have a condition to use.
		_condition = new ElementExistsCondition(new ElementIdLocator(new FixedValueSource<RealBrowser>(DataSourceInitializer.createUserInitiatedContext(), "id")));
	}

	public VerifyAction(Condition condition) {
		_condition = condition;
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
		ConditionEvaluationResult result = _condition.evaluate(context);
		if (!result.isTrue()) {
			if (_custom_failure_message != null) {
				// The custom message is resolved through the context at failure time and wrapped
				// in a new false result, so the details of the condition's own result are dropped.
				throw new VerificationFailure(new ConditionEvaluationResult(false, context.getValueAsString(_custom_failure_message)));
			} else {
				throw new VerificationFailure(result);
			}
		}
	}

	/**
	 * Only the custom failure message is reported; the condition's data sources are not collected
	 * here, and nothing is added when no message is set.
	 */
	public void getDatasources(Collection<DataSource<RealBrowser>> accumulator) {
		if (_custom_failure_message != null) accumulator.add(_custom_failure_message);
	}

	public void replaceDatasources(DataSourceReplacementContext context) {
		if (_custom_failure_message != null) _custom_failure_message = _custom_failure_message.replaceReferences(context);
	}

	public Condition getCondition() {
		return _condition;
	}

	public void setCondition(Condition condition) {
		_condition = condition;
	}

	public DataSource getCustomFailureMessage() {
		return _custom_failure_message;
	}

	public void setCustomFailureMessage(DataSource failureMessage) {
		_custom_failure_message = failureMessage;
	}

	public String toString() {
		// StringUtils.limit cuts the condition description to 80 characters before it fills the
		// translated template.
		return TranslatableTemplate.format(StepDescriptor.VERIFY.getTranslatableTemplate(), StringUtils.limit(_condition.getDescription().toString(), 80));
	}
	
	private Condition _condition;
	private DataSource _custom_failure_message;

	/**
	 * Both accessors cast the step to SingleActionStep and its action to VerifyAction, so any
	 * other step throws ClassCastException; set changes the existing action in place and returns
	 * the same step.
	 */
	public static final Selector<Step, Condition> CONDITION = new Selector<Step, Condition>() {
		public Condition get(Step subject) {
			return ((VerifyAction) ((SingleActionStep) subject).getAction()).getCondition();
		}
		public Step set(Step subject, Condition value) {
			SingleActionStep step = (SingleActionStep) subject;
			((VerifyAction) step.getAction()).setCondition(value);
			return step;
		}
	};

	private static final long serialVersionUID = -5224898157198059380L;

}
