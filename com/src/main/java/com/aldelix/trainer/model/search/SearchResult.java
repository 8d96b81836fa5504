/*
 * Searches a test case, one page or one transaction for a literal text and collects every
 * occurrence as a hit. Each static search call builds an instance for its scope and runs it on a
 * new thread, which walks pages, then transactions, then the URL and the headers and body of each
 * message, adding UrlHit, HeaderHit and BodyHit objects in that order. The listener gets a
 * progress update before starting and after each transaction, then searchComplete with this
 * instance. toString groups the report by page and transaction, relying on that walk order.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchResult implements Runnable
{
	/**
	 * Returns at once; progress and completion reach the listener on the new thread, not on the
	 * caller's.
	 */
	public static void search(HTTPTestCase testcase, SearchSettings settings, SearchProgressListener listener)
	{
		SearchResult result = new SearchResult(testcase, settings, listener);
		new Thread(result).start();
	}
	
	public static void search(HTTPTestCase testcase, WebPage page, SearchSettings settings, SearchProgressListener listener)
	{
		SearchResult result = new SearchResult(testcase, page, settings, listener);
		new Thread(result).start();
	}
	
	public static void search(HTTPTestCase testcase, WebPage page, HttpTransaction transaction, SearchSettings settings, SearchProgressListener listener)
	{
		SearchResult result = new SearchResult(testcase, page, transaction, settings, listener);
		new Thread(result).start();
	}
	
	@Override
	public void run()
	{
		find();
	}
	
	private SearchResult(HTTPTestCase testcase, SearchSettings settings, SearchProgressListener listener)
	{
		_testcase = testcase;
		_settings = settings;
		_listener = listener;
		
		// _total_txns is the denominator for progress; for a whole test case it comes from
		// getNumHits.
		_total_txns = _testcase.getNumHits();
		_complete_txns = 0;
	}
	
	private SearchResult(HTTPTestCase testcase, WebPage page, SearchSettings settings, SearchProgressListener listener)
	{
		_testcase = testcase;
		_page = page;
		_settings = settings;
		_listener = listener;
		
		_total_txns = _page.getCompositeSize();
		_complete_txns = 0;
	}
	
	private SearchResult(HTTPTestCase testcase, WebPage page, HttpTransaction transaction, SearchSettings settings, SearchProgressListener listener)
	{
		_testcase = testcase;
		_page = page;
		_transaction = transaction;
		_settings = settings;
		_listener = listener;
		
		_total_txns = 1;
		_complete_txns = 0;
	}
	
	private void find()
	{
		_listener.progressUpdate(_complete_txns, _total_txns);
		
		// The scope follows which fields the constructor set: a transaction wins over a page, and
		// otherwise every page of the test case is walked by index.
		if(_transaction != null)
			find(_page, _transaction);
		else if(_page != null)
		{
			find(_page);
		}
		else
		{
			for(int p = 0; p < _testcase.getNumberPages(); ++p)
			{
				find(_testcase.getPage(p));
			}
		}
		
		_listener.searchComplete(this);
	}
	
	private void find(WebPage page)
	{
		for(int t = 0; t < page.getCompositeSize(); ++t)
			find(page, page.getTransaction(t));
		
		//	Update stats after entire page is searched so they are consistent:
		//
		_searched_pages++;
	}
	
	private void find(WebPage page, HttpTransaction txn)
	{
		//	Update stats here so they are consistent:
		//
		_searched_txns++;
		
		if(_settings._search_urls)
		{
			String url = txn.getRequest().getFullURL(txn.isSecure());
			
			// Restarting one past each match records every occurrence, overlapping ones included:
			// 'aa' in 'aaa' hits at 0 and 1.
			int pos = 0;
			while(pos >= 0)
			{
				pos = url.indexOf(_settings._search_text, pos);
				if(pos >= 0)
				{
					_hits.add(new UrlHit(page, txn, url, pos));
					pos += 1;
				}
			}
		}
		// A message is visited if either its body flag or its header flag is set; the helper
		// checks each flag on its own.
		if(_settings._search_request_body || _settings._search_request_headers)
			find(page, txn, txn.getRequest());
		
		if(_settings._search_response_body || _settings._search_response_headers)
			find(page, txn, txn.getResponse());
		
		// Counted only after both messages are searched, so progress reflects finished
		// transactions.
		_complete_txns++;
		_listener.progressUpdate(_complete_txns, _total_txns);
	}
	
	private void find(WebPage page, HttpTransaction txn, HttpMessage msg)
	{
		// Searches headers only when the header flag for this message's type is set.
		if(msg instanceof HttpResponse ? _settings._search_response_headers : _settings._search_request_headers)
		{
			for(Header header : msg.getHeaders().getHeaders())
			{
				// The name is tested once per header; its result decides whether a name-only hit
				// is added when the value has no more matches.
				int name_index = header.getName().indexOf(_settings._search_text);
				String value = header.getValue();
				
				int val_pos = 0;
				while(val_pos >= 0)
				{
					val_pos = value.indexOf(_settings._search_text, val_pos);
					// Each value occurrence adds a hit at its position; when indexOf then returns
					// -1, a name match adds one more hit with index -1 and the loop ends. A name
					// match plus two value matches thus gives three hits.
					if(name_index >= 0 || val_pos >= 0)
					{
						_hits.add(new HeaderHit(page, txn, msg instanceof HttpResponse, header, val_pos));
						if(val_pos >= 0)
							val_pos += 1;
					}
				}
			}
		}
		
		// The body is searched when the body flag for this message's type is set; empty
		// and non-text bodies are skipped.
		if((msg instanceof HttpResponse ? _settings._search_response_body : _settings._search_request_body) && msg.getBodyLength() > 0 && isPossibleTextContent(msg))
		{
			// getTextContent is reached through a BaseMessage cast; a null text ends the search of
			// this message.
			String content = ((BaseMessage)msg).getTextContent();
			if(content == null)
				return;
			LineNumberReader reader = new LineNumberReader(new StringReader(content));
			
			try
			{
				String line;
				while((line = reader.readLine()) != null)
				{
					int body_index = 0;
					while(body_index >= 0)
					{
						body_index = line.indexOf(_settings._search_text, body_index);
						if(body_index >= 0)
						{
							// After readLine, getLineNumber is the one-based number of the line
							// just read; body_index is a zero-based column.
							_hits.add(new BodyHit(page, txn, msg instanceof HttpResponse, reader.getLineNumber(), body_index, line));
							body_index += 1;
						}
					}
				}
				reader.close();
			}
			catch(IOException x)
			{
				//	Not expected when reading from a string:
				throw new RuntimeException(x);
			}
		}
	}
	
	/**
	 * Built per search from the configured content-type pattern; find lets it match anywhere in
	 * the header value.
	 */
	private final Pattern TEXT_CONTENT_TYPES = Pattern.compile(SystemProperties.getInstance().getSearchViewContentTypes());
	
	private boolean isPossibleTextContent(HttpMessage msg)
	{
		String content_type = msg.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		// A body with no Content-Type is still searched.
		if(content_type == null)
			return true;
		
		if(TEXT_CONTENT_TYPES.matcher(content_type).find())
			return true;
		
		// Form-encoded bodies are searched even when the configured pattern does not match them.
		if(content_type.startsWith("application/x-www-form-urlencoded"))
			return true;
		
		return false;
	}
	
	public ArrayList<SearchHit> getHits()
	{
		// Returns the live list that the search thread fills, so read it after searchComplete.
		return _hits;
	}
	
	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		if(_transaction != null)
			buffer.append(TextFactory.getText("SearchView.search_description", new Object[] { TextFactory.getText("Transaction"), _testcase.getTitle(_transaction), _settings._search_text }));
		else if(_page != null)
			buffer.append(TextFactory.getText("SearchView.search_description", new Object[] { TextFactory.getText("Page"), _testcase.getTitle(_page), _settings._search_text }));
		else
			buffer.append(TextFactory.getText("SearchView.search_description", new Object[] { TextFactory.getText("Testcase"), _testcase.getName(), _settings._search_text }));
		buffer.append("\n");
		
		// Pages are counted only when whole pages are walked, so a single-transaction search
		// reports transactions only.
		if(_searched_pages > 0)
			buffer.append(TextFactory.getText("SearchView.search_description.pages", new Object[] { _searched_pages, _searched_txns }));
		else
			buffer.append(TextFactory.getText("SearchView.search_description.txns", new Object[] { _searched_txns }));
		buffer.append("\n");
		
		buffer.append(TextFactory.getText("SearchView.num_found", new Object[] { _hits.size() }));
		buffer.append("\n");
		
		if(_hits.size() == 0)
			return buffer.toString();
		
		WebPage current_page = null;
		HttpTransaction current_txn = null;
		
		for(SearchHit result : _hits)
		{
			// Headings appear when the page or transaction changes by identity, which groups
			// correctly because each transaction's hits are added consecutively and each page's
			// transactions in a row.
			if(result._page != current_page)
			{
				int index = _testcase.indexOf(result._page);
				
				// The summary is already in the buffer, so this always puts a blank line before
				// each page heading.
				if(buffer.length() > 1)
					buffer.append("\n");
				
				buffer.append("********************************************************************************\n");
				buffer.append(TextFactory.getText("SearchResult.page_heading", new Object[] { index+1, getTestcase().getTitle(result._page), SearchHit.trimForDisplay(result._page.getURL(), 0, MAX_LINE_LENGTH) }));
				buffer.append("\n");
				
				current_page = result._page;
			}
			
			if(result._transaction != current_txn)
			{
				int index = result._page.findTransaction(result._transaction);
				
				buffer.append("--------------------------------------------------------------------------------\n");
				buffer.append(TextFactory.getText("SearchResult.txn_heading", new Object[] { index+1, getTestcase().getTitle(result._transaction), result._transaction.getRequest().getFullURL(result._transaction.isSecure()), 0, MAX_LINE_LENGTH }));
				buffer.append("\n\n");
				
				current_txn = result._transaction;
			}
			
			// Each hit renders its own line, trimmed to MAX_LINE_LENGTH.
			result.getDisplaySnippet(MAX_LINE_LENGTH, buffer);
			buffer.append("\n");
		}
		
		return buffer.toString();
	}
	
	private ArrayList<SearchHit> _hits = new ArrayList<SearchHit>();
	private HTTPTestCase _testcase;
	private WebPage _page;
	private HttpTransaction _transaction;
	private SearchSettings _settings;
	private SearchProgressListener _listener;
	private int _total_txns;
	private int _complete_txns;
	private int _searched_pages = 0;
	private int _searched_txns = 0;
	
	/**
	 * Width limit for hit snippets and page URLs in the report; it is public and mutable.
	 */
	public static int MAX_LINE_LENGTH = 100;
}
