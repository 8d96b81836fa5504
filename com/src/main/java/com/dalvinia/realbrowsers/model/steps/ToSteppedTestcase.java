/*
 * A step that can also supply its SteppedTestcase.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

public interface ToSteppedTestcase extends ToStep {
	public SteppedTestcase toSteppedTestcase();
}
