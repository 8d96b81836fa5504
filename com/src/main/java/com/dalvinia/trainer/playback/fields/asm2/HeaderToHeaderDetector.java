/*
 * Links a request header value to the same or another header seen in nearby transactions. For a
 * header value field whose name matches the configured request header, it gathers the transactions
 * around the field that share the field's URL basis and carry either header. It then builds one
 * HeaderChainAssignment over them, in order. Headers come from the properties request.header and
 * response.header or from the constructor, and CUSTOM headers are rejected.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;

public class HeaderToHeaderDetector extends CustomDetectorBase implements FieldConfigurationDetector
{
	public static boolean isDetectorType(String type)
	{
		// The full name must match exactly, while the short alias ignores case.
		return "HeaderToHeaderDetector".equals(type) || "hthd".equalsIgnoreCase(type);
	}
	public HeaderToHeaderDetector(Properties props)
	{
		super(props);
		try
		{
			// A NullPointerException raised while resolving either property becomes an
			// IllegalArgumentException.
			_request_header		= getHeader(props.getProperty("request.header"));
			_response_header	= getHeader(props.getProperty("response.header"));
		}
		catch(NullPointerException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	private static HeaderID getHeader(String name)
	{
		HeaderID header = HeaderID.getId(name);
		// Names that resolve to CUSTOM are rejected, so only recognized headers can be configured.
		if(header.equals(HeaderID.CUSTOM))
			throw new IllegalArgumentException("Unrecognized header: " + name);
		return header;
	}
	public HeaderToHeaderDetector(String description, HeaderID response_header, HeaderID request_header)
	{
		super(description, AssignmentConfidence.DEFINITE);
		if(response_header.equals(HeaderID.CUSTOM))
			throw new IllegalArgumentException("Response Header");
		_response_header	= response_header;
		if(request_header.equals(HeaderID.CUSTOM))
			throw new IllegalArgumentException("Request Header");
		_request_header		= request_header;
	}
	public void findAssignments(FieldAssignmentHarness harness, FieldSource field, AssignmentCollector collector)
	{
		// Make sure we are dealing with correct field
		FieldFacade ff = field.getField();
		// Drill down to the selected value field
		if(!NameValueFieldFacade.NAME_OF_VALUE.equals(ff.getDisplayName()))
			return;
		// Make sure we are working with a binary field
		if(!(ff instanceof BaseBinaryFieldFacade))
			return;
		// Drill up to the NameValue field
		BaseBinaryFieldFacade value = (BaseBinaryFieldFacade)ff;
		ff = value.getParent();
		if(!(ff instanceof NameValueFieldFacade))
			return;
		// Make sure the parent is a header set
		if(!(ff.getParent() instanceof HeaderSetFacade))
			return;
		
		// Get the name field
		NameValueFieldFacade nvff = (NameValueFieldFacade)ff;
		FieldFacade name = nvff.getName();
		// The header name is matched through the configured request header, not by comparing
		// strings directly.
		if(name == null || !_request_header.isMatch(name.getStringValue()))
			return;
		
		URL url;
		try
		{
			url = field.getUrl();
		}
		catch(MalformedURLException e)
		{
			Debug.log.out("HeaderToHeaderDetector - unable to resolve URL for transaction in testcase", e);
			return;
		}
		String search_value = value.getStringValue();
		AssignmentProspectIterator iterator = harness.createProspectIterator(field);
		
		// Add transactions to left that match basis of url
		LinkedList<HttpTransaction> linked_list = new LinkedList<HttpTransaction>();
		// Starting at PARTIAL means the reported confidence is never below PARTIAL, before it is
		// capped by the maximum confidence.
		AssignmentConfidence best = AssignmentConfidence.PARTIAL;
		// Walks backward from the field; addFirst keeps the list in forward order, and a
		// non-matching transaction is skipped rather than ending the walk.
		while(iterator.previous())
		{
			AssignmentConfidence confidence = getExtractableValue(iterator, url, search_value);
			if(confidence == null)
				continue;
			if(confidence.isBetterThan(best))
				best = confidence;
			linked_list.addFirst(iterator.getTransaction());
		}
		// With no earlier candidate there is no assignment, even if later transactions would
		// match.
		if(linked_list.isEmpty())
			return;
		
		// Move forward to the field and add transactions that match
		iterator.seek(field.getCursor());
		// The transaction at the cursor is checked before the iterator advances; continue in a
		// do-while still reaches iterator.next(), so skipped entries advance too.
		do
		{
			AssignmentConfidence confidence = getExtractableValue(iterator, url, search_value);
			if(confidence == null)
				continue;
			if(confidence.isBetterThan(best))
				best = confidence;
			linked_list.add(iterator.getTransaction());
		}while(iterator.next());
		
		// Create assignment
		collector.addAssignment(new HeaderChainAssignment(_response_header, _request_header, linked_list, harness),
			AssignmentConfidence.leastConfidence(best, getMaximumConfidence()));
	}
	/**
	 * Returns null when the URL cannot be resolved, the basis differs, or neither header is
	 * present; returns DEFINITE only for an equal value on the same file, and PARTIAL otherwise.
	 */
	private AssignmentConfidence getExtractableValue(AssignmentSource trans, URL field_url, String field_value)
	{
		URL trans_url;
		try
		{
			trans_url = trans.getUrl();
		}
		catch(MalformedURLException e)
		{
			Debug.log.out("HeaderToHeaderDetector - unable to resolve URL for transaction in testcase", e);
			return null;
		}
		if(!FieldConfigurationRules.sameBasis(field_url, trans_url))
			return null;
		// See if transaction can be extracted into the value of the header
		HttpTransaction hto		= trans.getTransaction();
		String local_value		= hto.getResponse().getHeaders().getHeaderValueByID(_response_header);
		// When the response lacks the header, the request header is used instead.
		if(local_value == null)
		{
			// Check request headers
			local_value = hto.getRequest().getHeaders().getHeaderValueByID(_request_header);
			if(local_value == null)
				return null;
		}
		if(!local_value.equals(field_value))
			return AssignmentConfidence.PARTIAL;
		
		if(FieldConfigurationRules.sameFile(trans_url, field_url))
			return AssignmentConfidence.DEFINITE;
		else
			return AssignmentConfidence.PARTIAL;
	}
	private final HeaderID _response_header;
	private final HeaderID _request_header;
}
