/*
 * Unchecked exception for a failed replay validation, carrying either a message or a wrapped
 * cause.
 */
package com.dalvinia.analyzer.testvalidation;

public class ReplayValidationFailure extends RuntimeException {
	private static final long serialVersionUID = 8898019402065202510L;

	public ReplayValidationFailure(String message) {
		super(message);
	}

	public ReplayValidationFailure(Throwable wrapped) {
		super(wrapped);
	}
}
