/*
 * Finds where a name/value field's value can be extracted from a response body, using a regex
 * built around the field's name. The constructor reads a MessageFormat search template, a group
 * count, an optional content type pattern and optional name and value filters for each group.
 * findAssignments keeps the groups whose filters accept the field, formats the template with the
 * quoted name, and tests each kept group of each match against the field value under every
 * decoder. The decoders that fit are intersected across matches of one transaction in a map kept
 * between calls, and each fit becomes an extraction assignment.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.StringUtils;

import java.nio.CharBuffer;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Look for a specified field whose name appears in the same form within the body of a found HTTP response.
 */
public class DynamicRegExAssignmentDetector
	extends EncodableDetectorBase
	implements FieldAssignmentDetector
	{
	public static boolean isDetectorType(final String type)
		{
		return "DynamicRegExAssignmentDetector".equals(type) || "dread".equalsIgnoreCase(type);
		}
	public DynamicRegExAssignmentDetector(final Properties config)
		{
		super(config);

		final String search_filter = config.getProperty("search.pattern");
		if(search_filter == null)
			throw new IllegalArgumentException("The parameter search.pattern is required");

		// findAssignments fills the {0} placeholder with the regex-quoted field name;
		// MessageFormat also treats single quotes and braces in the template specially.
		_search_pattern = new MessageFormat(search_filter);

		final String groups_count = config.getProperty("groups.count");
		// Defaults to one capture group; a non-numeric value throws NumberFormatException.
		int group_count = 1;
		if(groups_count != null)
			{
			group_count = Integer.parseInt(groups_count);
			}

		_content_type_must_match = config.getProperty("content_type.pattern");

		// There is one row for each group from 0 up to group_count, so groups.count 2 reads
		// filters for group0, group1 and group2.
		_must_match_patterns = new Pattern[group_count + 1][2];
		for(int i = 0;i <= group_count;i++)
			{
			_must_match_patterns[i][0] = optionalPattern(config, "group" + i + ".name.pattern");
			_must_match_patterns[i][1] = optionalPattern(config, "group" + i + ".value.pattern");
			}
		}
	private static boolean disqualify(final Pattern filter, final String value)
		{
		// A missing filter never disqualifies, and a present one must match the whole value.
		return filter != null && isDisqualified(filter, value);
		}
	private static boolean isDisqualified(final Pattern filter, final String value)
		{
		return !filter.matcher(value).matches();
		}
	// FieldAssignmentDetector
	@Override
	public void findAssignments(final FieldSource fieldsrc, final AssignmentSource asource, final AssignmentCollector collector)
		{
		if(_content_type_must_match != null && !TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, asource))
			return;

		final FieldFacade field = fieldsrc.getField();
		final FieldFacade parent = field.getParent();
		// only allow name/value with value as this
		if(!(parent instanceof NameValueFieldFacade))
			return;

		// Only the value half of a pair is searched for, and the name half supplies the search
		// key.
		if(!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
			return;

		final FieldFacade field_name = ((NameValueFieldFacade) parent).getName();
		if(field_name == null)
			return;

		final String field_value = field.getStringValue();

		final String field_name_value = field_name.getStringValue();

		final BitSet matching_groups = new BitSet(_must_match_patterns.length);

		for(int i = 0;i < _must_match_patterns.length;i++)
			{
			final Pattern[] group_pair = _must_match_patterns[i];

			boolean is_disqualified = false;
			is_disqualified |= disqualify(group_pair[0], field_name_value);
			is_disqualified |= disqualify(group_pair[1], field_value);
			// Group 0 is the whole match, so it is kept only when at least one filter is
			// configured for it and every configured filter passed.
			if(i == 0)
				is_disqualified |= (group_pair[0] == null) && (group_pair[1] == null);

			matching_groups.set(i, !is_disqualified);
			}

		// Nothing is searched when no group survived its filters.
		if(matching_groups.isEmpty())
			return;

		final HttpTransaction full_transaction = asource.getTransaction();

		final String contents = full_transaction.getResponse().getTextContent();
		// The text form is read first, but a null raw content ends the search.
		if(full_transaction.getResponse().getContent() == null)
			return;

		// Quoting makes regex metacharacters in the name literal, so the name a.b matches only the
		// text a.b and not axb.
		final Pattern pattern = Pattern.compile(_search_pattern.format(new String[] { Pattern.quote(field_name_value) }));
		final Matcher matcher = pattern.matcher(contents);

		// A 1-based occurrence number, stored so the assignment can target this same occurrence
		// later.
		int cumulative_match = 0;
		while(matcher.find())
			{
			cumulative_match++;
			// Visits only the kept groups; groups.count must not exceed the groups in the
			// formatted pattern, or matcher.group throws IndexOutOfBoundsException.
			for(int group_index = -1;(group_index = matching_groups.nextSetBit(group_index + 1)) >= 0;)
				{
				final String group_base = matcher.group(group_index);
				// Skips a group that took no part in this match.
				if(group_base == null)
					continue;
				// determine if it is encoded in a manner we can determine
				final Set<IVariableDecoder> group_decoders = new LinkedHashSet<IVariableDecoder>(_decoders.size() + 2);
				// Keeps, in decoder order, each decoder whose decoded form of the captured text
				// equals the field value.
				for(final IVariableDecoder decoder: _decoders)
					if(StringUtils.sequenceEquals(decoder.toDecodedForm(CharBuffer.wrap(group_base)), field_value))
						group_decoders.add(decoder);
				if(group_decoders.isEmpty())
					continue;

				// cache known decodings in this transaction to eliminate extra decodings for following matches
				Set<IVariableDecoder> txn_decoders = _txn_decodings.get(full_transaction);
				// The transaction's set is narrowed to the decoders that fit every match so far.
				// The same set object goes to each assignment, so later narrowing is visible to
				// earlier ones.
				if(txn_decoders != null)
					txn_decoders.retainAll(group_decoders);
				else
					{
					txn_decoders = new LinkedHashSet<IVariableDecoder>(group_decoders);
					_txn_decodings.put(full_transaction, txn_decoders);
					}

				final AssignmentConfidence certainty = getMaximumConfidence();
				collector.addAssignment(new DynamicRegExExtractionAssignment(asource, pattern, cumulative_match, group_index, group_decoders, txn_decoders), certainty);
				// Ends the whole search once the collector will take no more assignments at this
				// confidence.
				if(!collector.willAcceptAssignments(certainty))
					return;
				}
			}
		}
	public Set<String> getFieldEquivalencyFamilies()
		{
		return Collections.emptySet();
		}
	// Fields
	private final MessageFormat _search_pattern;
	private final String _content_type_must_match;
	/**
	 * The row index is the capture group; column 0 filters the field name and column 1 filters the
	 * field value.
	 */
	private final Pattern[][] _must_match_patterns;
	/**
	 * Kept across calls, so the decoder sets found for a transaction carry over between fields
	 * checked against it.
	 */
	private final Map<HttpTransaction, Set<IVariableDecoder>> _txn_decodings = new HashMap<HttpTransaction, Set<IVariableDecoder>>();
	}
