package com.dalvinia.util;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

/**
 * The SoftwareError class represents a software defect that cannot be handled.
 * Creating a SoftwareError logs the debug message together with the underlying exception.
 */ 
public class SoftwareError extends com.aldelix.util.Error
{
	public SoftwareError(long error_code, String debug_message, Throwable exception)
	{
		super(error_code, debug_message);
		_exception = exception;
		// Logs at construction, so the error is logged even if it is never thrown.
		Debug.log.out(debug_message, exception);
	}
	
	public SoftwareError(long error_code, Throwable exception)
	{
		// Uses a generic localized message when no debug message is given.
		this(error_code, TextFactory.getText("SoftwareError.unexpected"), exception);
	}
	
	@Override
	public Throwable getException()
	{
		return _exception;
	}
	
	/** Underlying exception, if any.  This containts the stack trace of the exception. */
	private Throwable _exception;
	
	static final long serialVersionUID = -4248713985710188974L;
}
