package com.dalvinia.net.http.parsing;

/**
 * An HTTP form field. A form field can be any name, value,
 * or name-value string pair found in an HTTP form submission.<p>
 *
 * Extends {@link ByteArrayMappedField} with information about
 * the internal equal-sign character (in the case of a name-value
 * pair).*/
public class FormField extends ByteArrayMappedField
{
	/**
	 * Constructor used to represent parsed fields.
	 *
	 * @param start           Start byte position in buffer of the form field. 
	 *                        This should include the field name and equal sign 
	 *                        (if present). 
	 * @param length          Length (in bytes) of the form field. This should 
	 *                        include the field name, equal sign (if present), 
	 *                        and field value (if present).
	 * @param equals_index    Position of the equal sign of the form field.
	 *                        Input of -1 indicates that the form field is a
	 *                        simple name representation.*/
	public FormField( int start, int length, int equals_index )
	{ 
		_start = start; _length = length; _equals_index = equals_index;
	}
	/**
	 * Returns true if this instance represents a name/value pair
	 * (which may or may not have an empty name). False is returned
	 * if only a name (as a string) is represented.*/
	public boolean isFieldNameValuePair()
	{
		// An index of -1 marks a bare name with no equal sign.
		if ( _equals_index == -1 )
			return false;
		else
			return true;
	}
	public int getFieldNameLength()
	{
		if ( _equals_index == -1 )
			return _length;
		else
			return _equals_index - _start;
	}
	public int getFieldValueStart()
	{
		if ( _equals_index == - 1 )
			return -1;
		else
			return _equals_index + 1;
	}
	/**
	 * Meaningful only for name-value pairs; e.g. start 10, length 8, equal sign at 13 gives a
	 * value length of 4. With -1 it returns the whole length.
	 */
	public int getFieldValueLength()
	{
		return ( _start + _length ) - ( _equals_index + 1 );
	}
	public boolean requiresUrlEncoding()
	{ return true; }
	private int _equals_index;
}
