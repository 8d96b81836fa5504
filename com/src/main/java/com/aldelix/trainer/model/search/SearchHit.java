/*
 * Base for one search match, holding its page, transaction and direction, with a shared helper
 * that fits text into a snippet.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

public abstract class SearchHit
{
	protected SearchHit(WebPage page, HttpTransaction txn, boolean is_response)
	{
		_page = page;
		_transaction = txn;
		_response = is_response;
	}
	
	public abstract void getDisplaySnippet(int max_text_length, StringBuffer buffer);
	
	/**
	 * Text up to max_text_length is kept whole; otherwise a column of -1 or within half the width
	 * keeps the first max_text_length-1 characters plus an ellipsis, and larger columns center a
	 * window on the match. E.g. width 100, length 300: column 200 gives 150..250 with both
	 * ellipses, column 280 slides to 120..300 with a leading ellipsis only.
	 */
	protected static String trimForDisplay(String value, int col_number, int max_text_length)
	{
		if(value.length() <= max_text_length)
			return value;

		int offset = col_number;
		if(offset == -1)
			return value.substring(0, max_text_length-1) + TextFactory.getText("...");
		
		int max_buffer = max_text_length/2;
		if(offset <= max_buffer)
			return value.substring(0, max_text_length-1) + TextFactory.getText("...");
		
		int min_pos = offset - max_buffer;
		int max_pos = offset + max_buffer;
		
		int overflow = max_pos - value.length();
		if(overflow > 0)
		{
			int new_start = Math.max(0, min_pos - overflow);
			return TextFactory.getText("...") + value.substring(new_start, max_pos-overflow);
		}
		
		return TextFactory.getText("...") + value.substring(min_pos, max_pos) + TextFactory.getText("...");	
	}
	
	public WebPage _page;
	public HttpTransaction _transaction;
	public boolean _response;
}
