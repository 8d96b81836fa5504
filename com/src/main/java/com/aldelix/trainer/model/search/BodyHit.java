/*
 * Records one match inside a request or response body by row, column and the whole line; the
 * search creates it with a one-based row and a zero-based column.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

public class BodyHit extends SearchHit
{
	public BodyHit(WebPage page, HttpTransaction transaction, boolean is_response, int row_number, int col_number, String line)
	{
		super(page, transaction, is_response);
		_row_number = row_number;
		_col_number = col_number;
		_line = line;
	}
	
	@Override
	public void getDisplaySnippet(int max_text_length, StringBuffer buffer)
	{
		// Only the text key differs by direction; the line is trimmed around the match column so
		// the match stays visible.
		if(_response)
			buffer.append(TextFactory.getText("BodyHit.response", new Object[] { _row_number, _col_number, trimForDisplay(_line, _col_number, max_text_length) }));
		else
			buffer.append(TextFactory.getText("BodyHit.request", new Object[] { _row_number, _col_number, trimForDisplay(_line, _col_number, max_text_length) }));
	}
	
	public int _row_number;
	public int _col_number;
	public String _line;
}
