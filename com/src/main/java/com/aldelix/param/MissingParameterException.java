/*
 * Signals that a parameter's dataset has no row in a provider; its text is looked up by key with
 * the dataset parameter id.
 */
package com.aldelix.param;

import com.aldelix.util.TextFactory;

public class MissingParameterException extends DatasetExhaustedError {

	public MissingParameterException(ParamID param_id) {
		super(param_id);
	}

	public MissingParameterException(ParamID param_id, Throwable cause) {
		super(param_id);
		initCause(cause);
	}

	/**
	 * Shows the missing parameter id.
	 */
	public String toString() {
		return TextFactory.getText("MissingDatasetParameterError",
			new Object[]{_dataset_param_id});
	}

	private static final long serialVersionUID = 3584949749214879704L;

}
