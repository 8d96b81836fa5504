/*
 * Splits a URL path segment into user-defined sub-fields with a configured regex, then looks for
 * those segments, or their pieces, in the path of a response's Location header. As a StringParser,
 * shouldParse admits only strings sitting in a list named PATH under a component facade, and parse
 * turns each non-null capture group into a child. As a FieldAssignmentDetector, findAssignments
 * takes a field this parser produced, or a child of one, finds its index in the PATH list and
 * scans the redirect path. Each matching redirect segment is rated by whether the redirect keeps
 * the same basis and whether the index lines up.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.CompositeFieldFacade;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ListFieldFacade;
import com.dalvinia.trainer.playback.fields.ParsedListStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;
import com.dalvinia.trainer.playback.fields.parsers.ParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicPathSegmentDetector
	extends
		CustomFieldConfigurationRule
	implements
		FieldAssignmentDetector,
		StringParser
	{
	public static boolean isDetectorType(final String type)
		{
		// Accepts the full class name case-sensitively, or the short alias in any letter case.
		return "DynamicPathSegmentDetector".equals(type) || "dpsd".equalsIgnoreCase(type);
		}
	public DynamicPathSegmentDetector(final Properties props)
		{
		super(props);
		// The capture groups of segment.pattern define the sub-fields that parse produces, so this
		// property must be present.
		_dynamic_pattern = Pattern.compile(props.getProperty("segment.pattern"));
		_identity = new FieldFacadeRelativeUID("dpsd", props);
		}
	// StringParser
	public boolean shouldParse(final StringFieldFacade input)
		{
		// A segment qualifies only when it sits directly in a list named PATH whose own parent is
		// a component facade; getPathSegmentIndex repeats the same placement test.
		final FieldFacade parent = input.getParent();
		if(!(parent instanceof ListFieldFacade))
			return false;
		if(!"PATH".equals(parent.getDisplayName()))
			return false;
		// REVIEW should we support this within other context like http auth request headers?
		if(!(parent.getParent() instanceof ComponentFieldFacade))
			return false;
		final Matcher matcher = _dynamic_pattern.matcher(input.getStringValue());
		// A pattern with no capture groups could match but would yield no children, so it is
		// rejected; for example, (\d+)-(\w+) matches 12-ab with two groups.
		return matcher.matches() && matcher.groupCount() > 0;
		}
	public ParsedStringFieldData parse(final StringValueFieldData input) throws ParsingException
		{
		final String input_value = input.getValue();
		final Matcher matcher = _dynamic_pattern.matcher(input_value);
		if(!matcher.matches())
			throw new ParsingException("Unsplittable input " + input_value);
		final int count = matcher.groupCount();
		final List<StringValueFieldData> children = new ArrayList<StringValueFieldData>(count);
		// Groups are 1-based, and group 0, the whole match, is skipped.
		for(int i = 1;i <= count;++i)
			{
			final String group = matcher.group(i);
			// Optional groups that took no part in the match return null and add no child, so the
			// list can be shorter than groupCount.
			if(group != null)
				{
				// The offset is relative to the segment string, so for 12-ab the child ab starts
				// at offset 3.
				final BaseParsedStringFieldData child = new BaseParsedStringFieldData(group, matcher.start(i));
				child.addType(FieldType.UserDefined);
				children.add(child);
				}
			}
		// The list spans the whole input from offset 0 and keeps the children in group order.
		final ParsedListStringFieldData list = new ParsedListStringFieldData(input_value, 0, children);
		list.addType(FieldType.UserDefined);
		return list;
		}
	public ParserConfiguration getConfiguration()
		{
		return null;
		}
	// FieldAssignmentDetector
	private boolean acceptAsDynamicPathSegment(final FieldFacade field)
		{
		// A field whose parser is this detector counts only when it has no children (null or
		// empty); any other field counts only when its container's parser is this detector.
		if(field.getParser() != this)
			{
			// a child of the parse tree may be our segment
			final CompositeFieldFacade compositeParent = field.getContainer();
			return compositeParent != null && compositeParent.getParser() == this;
			}
		final Collection<? extends FieldFacade> children = field.getChildren();
		return children == null || children.isEmpty();
		}
	private int getPathSegmentIndex(final FieldFacade field)
		{
		// Starts from the canonical form and climbs containers until it reaches the PATH list
		// under a component facade, then returns the position in that list. It returns -1 when it
		// runs out of containers.
		final FieldFacade canonical = field.getCanonicalSelf();
		final CompositeFieldFacade parent = canonical.getContainer();
		if(parent == null)
			return -1;
		if(parent instanceof ListFieldFacade
			&& "PATH".equals(parent.getDisplayName())
			&& parent.getParent() instanceof ComponentFieldFacade
			)
			return ((ListFieldFacade) parent).getChildren().indexOf(canonical);
		return getPathSegmentIndex(parent); // recurse
		}
	private static boolean matchValue(final FieldData segment_value, final byte[] base, final HttpUrl url, final int path_index)
		{
		if(segment_value instanceof BinaryValueFieldData)
			{
			final BinaryValueFieldData segment = (BinaryValueFieldData) segment_value;
			// Compares raw bytes by viewing that segment in place within the header buffer;
			// ByteBuffer.equals compares the remaining content.
			final ByteBuffer segment_bytes = ByteBuffer.wrap(base, url.getPathSegmentStart(path_index), url.getPathSegmentLength(path_index));
			return segment.getValue().equals(segment_bytes);
			}
		if(segment_value instanceof StringValueFieldData)
			{
			final StringValueFieldData string_segment = (StringValueFieldData) segment_value;
			// String values are compared with the URL's string form of that segment.
			return string_segment.getValue().equals(url.getPathSegment(path_index));
			}
		// Any other kind of field data never matches.
		return false;
		}
	public void findAssignments(final FieldSource source, final AssignmentSource asource, final AssignmentCollector collector)
		{
		final FieldFacade field = source.getField();
		if(!acceptAsDynamicPathSegment(field))
			return;
		final FieldData segment_value = field.getField();
		// This is -1 when the field is not under a PATH list, and then no redirect index can equal
		// it.
		final int path_index = getPathSegmentIndex(field);
		// search response
		final HttpResponse response = asource.getResponse();
		if(response == null)
			return;
		final HeaderSet headers = response.getHeaders();
		// redirection
		final int location_index = headers.findHeaderByID(HeaderID.LOCATION);
		if(location_index < 0)
			return;
		// redirection will normally not have the same host or port
		final boolean no_redirect;
		// The Location value is resolved against the assignment source's URL, so relative
		// redirects work, before sameBasis compares it with the field's source URL.
		try	{ no_redirect = FieldConfigurationRules.sameBasis(source.getUrl(), new URL(asource.getUrl(), headers.getHeaderValue(location_index))); }
		catch(MalformedURLException e)
			{
			Debug.log.out("DynamicPathSegmentDetector: unable to resolve URL", e);
			return;
			}
		// The Location value is parsed in place from the raw header bytes, so the segment offsets
		// refer to the same buffer that matchValue wraps.
		final HttpUrl url = new HttpUrl(headers.peekBytes(), headers.getHeaderValueStart(location_index), headers.getHeaderValueLength(location_index));
		// Every matching segment is reported, so one field can yield several assignments.
		for(int i = 0;i < url.getNumberPathSegments();++i)
			if(matchValue(segment_value, headers.peekBytes(), url, i))
				{
				final AssignmentConfidence rc;
				// Same basis at the same index gives DEFINITE. Same basis at another index, or a
				// different basis at the same index, gives PARTIAL. A different basis at a
				// different index gives MISDIRECTED. Example: no_redirect true, i 2, path_index 2
				// gives false from the xor, then DEFINITE.
				if(no_redirect ^ (i == path_index))
					rc = AssignmentConfidence.PARTIAL;
				else if(no_redirect)
					rc = AssignmentConfidence.DEFINITE;
				else
					rc = AssignmentConfidence.MISDIRECTED; // REVIEW should this be medium/low instead?
				collector.addAssignment(new RedirectPathSegmentAssignment(asource, i), rc);
				}
		}
	public AssignmentConfidence getMaximumConfidence()
		{
		// DEFINITE is the highest confidence findAssignments can assign.
		return AssignmentConfidence.DEFINITE;
		}
	// Identity
	public FieldFacadeRelativeUID getIdentity()
		{
		return _identity;
		}
	// EquivalentFields
	public Set<String> getFieldEquivalencyFamilies()
		{
		return Collections.emptySet();
		}
	// Fields
	private final FieldFacadeRelativeUID _identity;
	/**
	 * Compiled once and shared by shouldParse and parse, so both apply the same segment rules.
	 */
	private final Pattern _dynamic_pattern;
	}
