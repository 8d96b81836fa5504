/*
 * Walks a test case's transactions through TransactionIterator and exposes the current one in two
 * forms: a request field facade parsed with the given parser registry, and the raw response.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

public class AssignmentProspectIterator
	extends TransactionIterator
	implements AssignmentSource
{
	private final ParserRegistry _parser_registry;

	public AssignmentProspectIterator( final HTTPTestCase testcase, final ParserRegistry parserRegistry)
	{
		super( testcase);
		_parser_registry = parserRegistry;
	}

	@Override
	public HttpRequestFieldFacade	getRequest()
	{
		// A new facade is made on each call.
		return new HttpRequestFieldFacade( getTransaction(), _parser_registry);
	}

	@Override
	public HttpResponse getResponse()
	{
		return getTransaction().getResponse();
	}
}
