/*
 * Defines a checked exception for one engine misconfiguration, built from a plain message or from
 * localized text.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.TextFactory;

	/**
	 * An exception which describes a single engine misconfiguration
	 */

	public class EngineValidationException extends Exception
		{
		private static final long serialVersionUID= -3905817387214463950L;

		public EngineValidationException(String message)
			{	super(message);		}
		
		public EngineValidationException(String message, Throwable cause)
			{	super(message, cause);	}
		
		/**
		 * Always throws; the key is looked up with the class-name prefix and formatted with the
		 * given arguments.
		 */
		static void fail(String error_key, Object[] error_args) throws EngineValidationException
			{	throw new EngineValidationException(TextFactory.getText("EngineValidationException." + error_key, error_args));		}
		}
