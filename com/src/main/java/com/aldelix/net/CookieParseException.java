/*
 * Checked exception raised when a cookie cannot be parsed; each constructor passes its message and
 * cause to Exception.
 */
package com.aldelix.net;

class CookieParseException extends Exception {
	private static final long serialVersionUID = -8787306429981998371L;

	public CookieParseException() {
		super();
	}

	public CookieParseException(String msg) {
		super(msg);
	}

	public CookieParseException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public CookieParseException(Throwable cause) {
		super(cause);
	}
}
