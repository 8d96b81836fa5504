/*
 * Finds where a posted form field's value could have come from. For a value field inside a
 * name/value pair parsed from a form body, a multipart body or a URL query, it scans an earlier
 * response's raw content for an attribute whose whole value equals the field name. It then
 * compares the enclosing tag's value attribute with the value the user sent. It reports one
 * assignment per qualifying tag, with a confidence set by how the enclosing form's action URL
 * compares with the field's URL. A response and name pair that never appears inside a tag is
 * remembered, so later calls skip it at once.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.ContentFormFieldExtractor;
import com.dalvinia.net.http.extractor.SearchResult;
import com.dalvinia.net.http.extractor.TextContentParser;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.MultipartParser;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.W3FormParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FormFieldValueDetector implements FieldAssignmentDetector
{
	public FormFieldValueDetector()
	{
		// The decoder turns captured attribute text into the bytes a browser would post; both
		// value and action attributes go through it before they are compared or resolved.
		_content_to_post_decoder = EntityDecoder.suggestDecoder(IVariableDecoder.NULL_DECODER);
	}
	public AssignmentConfidence getMaximumConfidence()
	{
		return AssignmentConfidence.DEFINITE;
	}
	/**
	 * Scans until a DEFINITE match ends the loop, so it can report several lower-confidence
	 * assignments first; each one carries the running match count so the same tag can be located
	 * again later.
	 */
	public void findAssignments(FieldSource field, AssignmentSource prereq, AssignmentCollector collector)
	{
		// Skip image responses
		if(TextContentConfigurationUtils.doesContentTypeMatch("image/.*", prereq))
			return;
		
		// Make sure the field is an appropriate data field
		FieldFacade value = field.getField();
		if(!NameValueFieldFacade.NAME_OF_VALUE.equals(value.getDisplayName()))
			return;
		FieldFacade name_value = value.getParent();
		if(!(name_value instanceof NameValueBinaryFieldFacade))
			return;
		NameValueBinaryFieldFacade nvb = (NameValueBinaryFieldFacade)name_value;
		if(!canFieldOriginateFromForm(nvb))
			return;

		// Make sure the name field exists and is set
		FieldFacade name = nvb.getName();
		if(name == null)
			return;
		FieldData name_field = name.getField();
		if(!(name_field instanceof BinaryValueFieldData))
			return;
		// The name is searched as raw bytes rather than as a string, so no charset conversion
		// takes place.
		byte[] name_match = ByteBufferUtils.toByteArray(((BinaryValueFieldData)name_field).getValue());

		// Make sure the response is not a known failed match
		MatchSignature signature = new MatchSignature(prereq.getTransaction().getResponse(), name_match);
		if(_known_failed_matches.contains(signature))
			return;

		// Get content of response
		ByteArrayBuffer content_buffer = prereq.getTransaction().getResponse().getContent();
		if(content_buffer == null)
			return;
		byte[] content = content_buffer.peekByteArray();
		// Searches are bounded by the data length rather than by the array's length.
		int content_length = content_buffer.getDataLength();
		
		// Get user value
		FieldData user_value_field = value.getField();
		if(!(user_value_field instanceof BinaryValueFieldData))
			return;
		ByteBuffer user_value = ((BinaryValueFieldData)user_value_field).getValue();
		
		URL field_url, source_url;
		try
		{
			field_url	= field.getUrl();
			source_url	= prereq.getUrl();
			
			if(field_url == null || source_url == null)
				return;
		}
		catch(MalformedURLException e)
		{
			Debug.log.out("FormFieldValueDetector - could not resolve request URL", e);
			return;
		}
		
		// Check that the source exists in the source data
		// Track number of form matches
		int i = -1, matches = 0;
		AssignmentConfidence best_match = null;
		try
		{
			do
			{
				// Do search
				if(name_match == null || name_match.length == 0)
					return;
				i++;
				// The search window shrinks as i grows, so it never runs past the data length.
				int loc = ByteArrayUtils.findSubarray(content, i, content_length - i, name_match);
				if(loc < 0)
					return;
				i = loc;
				
				// Was it found in an attribute value?
				SearchResult match_attrib = TextContentParser.getAttributeValue(content, content_length, loc, false);
				// Occurrences outside any attribute value, such as in text or tag names, are
				// skipped and not counted.
				if(match_attrib == null)
					continue;
				
				// The match must be the whole attribute value; otherwise skip past that attribute
				if(match_attrib._match_start != loc || match_attrib.length() != name_match.length)
				{
					// Skips ahead so the rest of this attribute is not searched again; Math.max
					// keeps the scan from moving backward.
					i = Math.max(i, match_attrib._match_end - name_match.length);
					continue;
				}
				
				// Make sure it's a form field name/id and that the field form data comes
				// from the value attribute
				SearchResult input_tag = TextContentParser.enclosingTag(content, content_length, loc);
				if(input_tag == null)
					continue;
				// Only whole-attribute hits inside a tag are counted; this count becomes the
				// assignment's match index and decides whether the failure cache is updated.
				matches++;
				
				SearchResult value_attrib = TextContentParser.getAttributeValue(content, input_tag, ContentFormFieldExtractor.VALUE_ATTRIB);
				if(value_attrib == null)
				{
					// A tag with no value attribute only qualifies when the user sent an empty
					// value.
					if(user_value.hasRemaining())
						continue;
				}
				else
				{
					// continue searching after the value attribute when it follows the name
					if(value_attrib._match_end > loc)
						i = value_attrib._match_end;
					byte[] form_value = _content_to_post_decoder.capture(content, value_attrib._match_start, value_attrib.length());
					// ByteBuffer.equals compares only the remaining bytes, so the user value's
					// position affects the result.
					if(!user_value.equals(ByteBuffer.wrap(form_value)))
						continue;
				}
				// A tag whose name and value both match is at least MISDIRECTED, even with no
				// enclosing form or with an action that points elsewhere.
				best_match = AssignmentConfidence.MISDIRECTED;
				
				// Does the form data come from the same source as the request data?
				SearchResult form = TextContentParser.parentTagStart(content, input_tag._match_start, ContentFormFieldExtractor.FORM_TAG);
				if(form != null)
				{
					URL value_url;
					SearchResult action = TextContentParser.getAttributeValue(content, form, ContentFormFieldExtractor.ACTION_ATTRIB);
					// A form without an action posts back to the page it came from, so the source
					// URL stands in for it.
					if(action == null)
						value_url = source_url;
					else
					{
						try
						{
							// The action is resolved against the source URL, so relative actions
							// work; a malformed action drops this tag without adding an
							// assignment.
							value_url = new URL(source_url, new String(_content_to_post_decoder.capture(content, action._match_start, action.length())));
						}
						catch(MalformedURLException e)
						{
							continue;
						}
					}
					
					// A same-file action gives DEFINITE, which ends the loop; a same-basis action
					// gives PARTIAL; any other action leaves the tag at MISDIRECTED.
					if(FieldConfigurationRules.sameFile(value_url, field_url))
						best_match = AssignmentConfidence.DEFINITE;
					else if(FieldConfigurationRules.sameBasis(value_url, field_url))
						best_match = AssignmentConfidence.PARTIAL;
				}
				// Add assignment
				collector.addAssignment(new FormFieldValueAssignment(prereq, name, matches), best_match);
			}while(best_match != AssignmentConfidence.DEFINITE);
		}
		finally
		{
			// Only exits from inside the try reach this block, including the return when no
			// occurrence is left; returns made before the loop never cache a failure.
			if(matches <= 0)
				_known_failed_matches.add(signature);
		}
	}
	/**
	 * Accepts pairs parsed from url-encoded or multipart bodies, or pairs whose parent is a QUERY
	 * list under a URL path/query component.
	 */
	private static boolean canFieldOriginateFromForm(NameValueBinaryFieldFacade nvb)
	{
		Parser parser = nvb.getOriginatingParser();
		if(parser instanceof W3FormParser || parser instanceof MultipartParser)
			return true;
		
		// Also accept form data carried in the query string of a URL
		FieldFacade parent = nvb.getParent();
		if(parent == null)
			return false;
		return "QUERY".equals(parent.getDisplayName()) && parent.getParent() instanceof UrlFieldFacade.PathQueryFieldFacade;
	}
	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}
	private final IVariableDecoder _content_to_post_decoder;
	/**
	 * Synchronized because one detector instance may be called concurrently; entries are only ever
	 * added, so the set grows with each new failed response and name pair.
	 */
	private final Set<MatchSignature> _known_failed_matches = Collections.synchronizedSet(new HashSet<MatchSignature>());
}
