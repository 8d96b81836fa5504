/*
 * Records a header match where value_index is the match position in the header value, or negative
 * when only the name matched, and renders it as a request or response header snippet.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HttpTransaction;

public class HeaderHit extends SearchHit
{
	public HeaderHit(WebPage page, HttpTransaction transaction, boolean is_response, Header header, int value_index)
	{
		super(page, transaction, is_response);
		_header = header;
		_value_index = value_index;
	}
	
	@Override
	public void getDisplaySnippet(int max_text_length, StringBuffer buffer)
	{
		if(_response)
			buffer.append(TextFactory.getText("response_header"));
		else
			buffer.append(TextFactory.getText("request_header"));
		
		if(_value_index >= 0)
			buffer.append(" (").append(TextFactory.getText("col")).append(" ").append(_value_index).append(")");
	
		buffer.append(" : ");

		// Name-only hits show the whole header text trimmed from its start; value hits show
		// name=value trimmed around the match.
		if(_value_index < 0)
			buffer.append(trimForDisplay(_header.toString(), -1, max_text_length));
		else
		{
			buffer.append(_header.getName()).append("=");
			buffer.append(trimForDisplay(_header.getValue(), _value_index, max_text_length));
		}
	}
	
	public Header _header;
	public int _value_index;
}
