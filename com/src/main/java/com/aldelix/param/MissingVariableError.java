package com.aldelix.param;

import com.aldelix.util.TextFactory;

/**
 * An exception that indicates that the user variables were not in the correct state because a variable value is missing.  
 */

public class MissingVariableError extends OutOfDataError {
	String _variable_name;

	/**
	 * Creates an exception indicated that the user variable specified caused the failure. 
	 * @param variable_name the name of the user variable that could not be found.
	 */
	public MissingVariableError(String variable_name) {
		// The description is also passed as the message, so getMessage and toString give the same
		// text.
		super(getDescription(variable_name));
		this._variable_name = variable_name;
	}

	public String toString() {
		return getDescription(_variable_name);
	}
	
	/**
	 * Static so it can be called before the super constructor runs.
	 */
	private static String getDescription(String variable_name) {
		return TextFactory.getText("MissingVariableError",
			new Object[]{variable_name});
	}
	
	private static final long serialVersionUID = -6283188902335233121L;

}
