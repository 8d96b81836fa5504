/*
 * Captures a response header into a variable across a chain of transactions. The first
 * transaction's extractor is seeded from the request header field picked by the constraint header.
 * Every later transaction shares one extractor whose source is the variable itself, so each
 * response can update the value used further along the chain.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class HeaderChainAssignment extends UserStateVariableAssignment
{
	HeaderChainAssignment(HeaderID find, HeaderID constraint, List<HttpTransaction> chain, FieldAssignmentHarness harness)
	{
		_response_header	= find;
		_transactions		= chain;
		// The chain must be non-empty, because the initial value is read from the first
		// transaction's request.
		_initial_value		= getDependantValue(_transactions.get(0), constraint, harness);
	}
	
	private static FieldFacade getDependantValue(HttpTransaction trans, HeaderID constraint, FieldAssignmentHarness harness)
	{
		// The header's position in the raw request headers is used as an index into the header-set
		// facade's children, so the two orders must line up.
		int index = trans.getRequest().getHeaders().findHeaderByID(constraint);

		if(index < 0)
			return null;
		return ((NameValueFieldFacade)harness.getRequestField(trans).getHeaderSet().getChildren().get(index)).getValue();
	}
	protected String suggestVariableName(AssignmentContext context)
	{
		HttpTransaction initial_trans = _transactions.get(0);
		String url = initial_trans.getRequest().getFullURL(initial_trans.isSecure());
		// Appending the first transaction's full URL gives distinct names to chains on different
		// URLs that use the same header.
		return super.suggestVariableName(context) + "_" + url;
	}
	public void initalizeSourcePrerequisites(AssignmentContext context)
	{
		super.initalizeSourcePrerequisites(context);

		Iterator<HttpTransaction> iterator = _transactions.iterator();
		
		DataSource first_source = null;
		// When the request lacked the constraint header, the first extractor gets a null source.
		if(_initial_value != null)
			first_source = _initial_value.getCurrentSource(true);
		// The first transaction always takes the first element of the iterator; a chain of one
		// transaction stops here.
		addExtractor(new HeaderValueExtractor(_response_header, getVariableName(context), first_source), iterator.next());
		if(!iterator.hasNext())
			return;
		
		DataSource chained_variable = getSource(context);
		// One extractor instance is built and prepared once, then attached to every remaining
		// transaction.
		HeaderValueExtractor ve = new HeaderValueExtractor(_response_header, getVariableName(context), chained_variable);
		prepareExtractor(ve);
		do
		{
			HttpTransaction depend_trans = iterator.next();
			depend_trans.getExtractors().addExtractor(ve);
		}while(iterator.hasNext());
	}
	
	@Override
	public Set<FieldFacade> getDependancies()
	{
		// The request header field is reported as the only dependency when one was found.
		if(_initial_value != null)
			return Collections.singleton(_initial_value);
		else
			return super.getDependancies();
	}

	@Override
	public int hashCode()
	{
		// Hashes the same members that equals compares; lookupHash copes with a null initial
		// value.
		return (super.hashCode() ^ _transactions.hashCode() ^ Utils.lookupHash(_initial_value)) + _response_header.hashCode();
	}
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(!super.equals(o))
			return false;
		// The cast relies on super.equals having already rejected objects of other classes.
		HeaderChainAssignment che = (HeaderChainAssignment)o;
		return _transactions.equals(che._transactions) &&
			_response_header.equals(che._response_header) &&
			Utils.equal(_initial_value, che._initial_value);
	}
	
	private final HeaderID _response_header;
	private final List<HttpTransaction> _transactions;
	
	private final FieldFacade _initial_value;
}
