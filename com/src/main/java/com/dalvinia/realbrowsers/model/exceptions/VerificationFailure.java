/*
 * Reports a failed verification. Its localized message is built from the description in the
 * condition's evaluation result.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.conditions.ConditionEvaluationResult;

public class VerificationFailure extends TestcaseFailure
{
	public VerificationFailure(ConditionEvaluationResult result)
	{
		super(TextFactory.getText("VerificationFailure.message", new Object[]{result.getDescription()}));
	}
	private static final long serialVersionUID = 1604992232124757917L;
}
