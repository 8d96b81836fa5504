package com.aldelix.param;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;

/**
 * An exception that indicates that the user variables were not in the correct state.  This object is the super class for the various
 * 	errors that manage the data file processing.
 */

public class OutOfDataError extends Exception {
	ParamID _param_id;
	String _var_name;

	public OutOfDataError(String s) {
		super(s);
	}
	
	public OutOfDataError() {
		super();
	}	

	/**
	 * Keeps the testcase failure as the cause.
	 */
	public OutOfDataError(TestcaseFailure tcf) {
		super(tcf);
	}

	/**
	 * An explicit message wins; otherwise the text names the dataset parameter if one is set, else
	 * the user variable.
	 */
	public String toString() {
		if (getMessage() != null)
			return super.toString();
		else if (_param_id != null)
			return "Out of data for dataset parameter " + _param_id;
		else
			return "Out of data for user variable: " + _var_name;
	}

	static final long serialVersionUID = 2250913916902890633L;
}
