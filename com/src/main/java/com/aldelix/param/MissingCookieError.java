package com.aldelix.param;

import com.aldelix.util.TextFactory;

/**
 * An exception that indicates that the user variables were not in the correct state because a cookie value is missing.  
 */

public class MissingCookieError extends OutOfDataError {
	String _cookie_name;

	/**
	 * Creates an exception indicated that the cookie specified caused the failure. 
	 * @param cookie_name the name of the cookie that could not be found.
	 */
	public MissingCookieError(String cookie_name) {
		// Only the name is kept; the message comes from toString, so getMessage stays null.
		this._cookie_name = cookie_name;
	}

	public String toString() {
		// The text is looked up on each call from the "MissingCookieError" key with the cookie
		// name.
		return TextFactory.getText("MissingCookieError",
			new Object[]{_cookie_name});
	}
	
	private static final long serialVersionUID = -139002513956477056L;

}
