/*
 * Checked exception offering the four usual constructors: message with cause, message only, cause
 * only, or none.
 */
package com.dalvinia.net.http.io;

public class TransactionInterceptException extends Exception
{
	private static final long serialVersionUID = 472449223482301177L;
	
	public TransactionInterceptException(String message, Throwable thrown)
	{
		super(message, thrown);
	}
	
	public TransactionInterceptException(String message)
	{
		super(message);
	}

	public TransactionInterceptException(Throwable thrown)
	{
		super(thrown);
	}
	
	public TransactionInterceptException()
	{
		super();
	}

}
