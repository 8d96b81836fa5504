package com.aldelix.param;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ParsingException;

/**
 * An exception that is triggered when an expression cannot be resolved.  This
 * generally means that
 * it references a dataset or cookie that doesn't exist.
 */
public class UnresolvableFieldError extends OutOfDataError {

	public UnresolvableFieldError(String message) {
		super(message);
	}
	
	public UnresolvableFieldError(String message, ParsingException cause) {
		// Keeps the parse failure as the cause for tracing.
		super(message);
		initCause(cause);
	}


	
	/**
	 * Builds the message from the "missing_field" text with the field name and value.
	 */
	public static UnresolvableFieldError forMissingField(String fieldName, String value) {
		return new UnresolvableFieldError(
				TextFactory.getText(
						"UnresolvableFieldError.missing_field", //$NON-NLS-1$
						new Object[]{fieldName, value}));
	}
	
	public static UnresolvableFieldError forError(String source, ParsingException cause) {
		return new UnresolvableFieldError(
				 TextFactory.getText(
                         "UnresolvableFieldError.parse_error", //$NON-NLS-1$
                         new Object[]{source}), 
                 cause);
	}


	private static final long serialVersionUID = 8390632084414289897L;

}
