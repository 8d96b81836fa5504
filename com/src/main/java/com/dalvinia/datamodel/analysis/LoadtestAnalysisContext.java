/*
 * Names the analysis context handed to each sample filter.
 */
package com.dalvinia.datamodel.analysis;

public enum LoadtestAnalysisContext
	{
	USER_LEVEL,
	}
