/*
 * Detects a nameless query parameter that arrives through a redirect. A qualifying field sits
 * directly in a URL's QUERY list at the configured position and, when value.pattern is set,
 * matches it in full. The source response must then have a Location header that resolves to
 * exactly the field's URL. Only then is a DEFINITE assignment reported, carrying the source and
 * the index.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.CompositeFieldFacade;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.ListFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class NamelessQueryParameterRedirectDetector extends CustomFieldConfigurationRule implements FieldAssignmentDetector
{
	public static boolean isDetectorType(String type)
	{
		return "NamelessQueryParameterRedirectDetector".equals(type) || "nqprd".equalsIgnoreCase(type);
	}
	public NamelessQueryParameterRedirectDetector(Properties props)
	{
		super(props);
		// parameter.index is required; a missing or non-numeric value throws
		// NumberFormatException.
		_index = Integer.parseInt(props.getProperty("parameter.index"));
		String patt = props.getProperty("value.pattern");
		if(patt == null)
			_pattern = null;
		else
			_pattern = Pattern.compile(patt);
	}
	/**
	 * Climbs through containers until it reaches a QUERY list under a component and returns the
	 * position of the child on that path; -1 if no such list exists.
	 */
	private int getQueryParameterIndex(FieldFacade field)
	{
		field = field.getCanonicalSelf();
		CompositeFieldFacade container = field.getContainer();
		if(container == null)
			return -1;
		if(container instanceof ListFieldFacade)
		{
			if("QUERY".equals(container.getDisplayName()) && container.getParent() instanceof ComponentFieldFacade)
				return ((ListFieldFacade)container).getChildren().indexOf(field);
		}
		// Recurses on the container, so a nested field reports the index of its top-level query
		// entry.
		return getQueryParameterIndex(container);
	}
	public void findAssignments(FieldSource field, AssignmentSource source, AssignmentCollector collector)
	{
		// Skip fields that belong to a name/value pair
		FieldFacade field_facade = field.getField();
		// Values inside name/value pairs are rejected; only bare query entries qualify.
		if(field_facade.getParent() instanceof NameValueFieldFacade)
			return;
	
		// The field must sit directly in the query list
		FieldFacade param = field_facade.getParent();
		if(!(param instanceof ListFieldFacade) || !"QUERY".equals(param.getDisplayName()) ||
			!(param.getParent() instanceof ComponentFieldFacade))
		{
			return;
		}
		// Check the pattern
		if(_pattern != null && !_pattern.matcher(field_facade.getStringValue()).matches())
			return;
		// Check that the index is matched
		if(getQueryParameterIndex(field_facade) != _index)
			return;
		
		// Check that it is a redirect to the same URL
		HttpResponse response = source.getResponse();
		if(response == null)
			return;
		HeaderSet response_headers = response.getHeaders();
		int location = response_headers.findHeaderByID(HeaderID.LOCATION);
		if(location < 0)
			return;
		
		try
		{
			URL field_url = field.getUrl();
			// The Location value is resolved against the source URL, so relative redirects are
			// handled.
			URL redirect_url = new URL(source.getUrl(), response_headers.getHeaderValue(location));
			if(!field_url.equals(redirect_url))
				return;
		}
		catch(MalformedURLException e)
		{
			Debug.log.out("NamelessQueryParameterDetector: unable to resolve URL", e);
			return;
		}
		
		// The assignment records only the source and the index, not the field's value.
		collector.addAssignment(new RedirectNamelessQueryParameterAssignment(source, _index), AssignmentConfidence.DEFINITE);
	}

	public AssignmentConfidence getMaximumConfidence()
	{
		return AssignmentConfidence.DEFINITE;
	}

	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}
	private final int _index;
	private final Pattern _pattern;
}
