/*
 * Records a match in a form field, query parameter or other named field, always as a request-side
 * hit, and renders its kind, optional column and name=value with the value trimmed around the
 * match.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

public class FieldHit extends SearchHit
{
	public FieldHit(WebPage page, HttpTransaction transaction, FieldType type, String name, String value, int value_index)
	{
		super(page, transaction, false);
		_type = type;
		_name = name;
		_value = value;
		_value_index = value_index;
	}
	
	@Override
	public void getDisplaySnippet(int max_text_length, StringBuffer buffer)
	{
		// A null type adds no label, leaving only the separator and name=value.
		if(_type == FieldType.FORM)
			buffer.append(TextFactory.getText("form_field"));
		else if(_type == FieldType.QUERY)
			buffer.append(TextFactory.getText("query_parameter"));
		else if(_type == FieldType.OTHER)
			buffer.append(TextFactory.getText("field"));
		
		// A negative index leaves out the column label, and trimForDisplay then keeps the start of
		// the value.
		if(_value_index >= 0)
			buffer.append(" (").append(TextFactory.getText("col")).append(" ").append(_value_index).append(")");
		
		buffer.append(" : ").append(_name).append("=");
		buffer.append(trimForDisplay(_value, _value_index, max_text_length));
	}

	enum FieldType
	{
		FORM,
		QUERY,
		OTHER
	}
	
	private FieldType _type;
	private String _name;
	private String _value;
	private int _value_index;
}
