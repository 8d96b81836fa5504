package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * A false return is a checkpoint failure; a thrown TestcaseFailure is a separate way to fail.
 */
public interface Verifier
{
	/** Return true if verifier passes, false if there is a checkpoint failure */
	boolean verify( SteppedTestcaseExecutionContext context_ ) throws TestcaseFailure;
	
	/** Return a human-readable description of why a failed checkpoint failed */
	String getFailureDescription();
}
