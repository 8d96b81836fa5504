/*
 * Unchecked IllegalArgumentException whose message is the hostname string that failed to parse.
 */
package com.dalvinia.net.hostname;

public class InvalidHostnameException extends IllegalArgumentException {
	public InvalidHostnameException(String s) { super(s); }
	private static final long serialVersionUID = 1L;
}
