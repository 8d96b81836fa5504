/*
 * Records one regex extraction found by the detector above: the pattern, the 1-based occurrence,
 * the capture group and the decoders that fit. createExtractor turns this into a RegExExtractor
 * over the response content that captures only that group of that occurrence, using one chosen
 * decoder.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.SparseArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

class DynamicRegExExtractionAssignment
	extends SingleExtractorAssignment
	{
	public DynamicRegExExtractionAssignment(final AssignmentSource source, final Pattern search_pattern, final int matches, final int group, final Set<IVariableDecoder> match_decoders, final Set<IVariableDecoder> txn_decoders)
		{
		super(source);
		_search_pattern = search_pattern;
		_matches = matches;
		_group = group;
		_match_decoders = match_decoders;
		_txn_decoders = txn_decoders;
		}
	protected HttpExtractor createExtractor(final String extract_as)
		{
		// select one decoder
		IVariableDecoder decoder;
		// Prefers a decoder that fit both this match and every match of the transaction so far,
		// and falls back to the first decoder that fit this match alone.
		try	{ decoder = CollectionUtils.firstCommonElement(_match_decoders, _txn_decoders); }
		catch(NoSuchElementException e) { decoder = CollectionUtils.first(_match_decoders); }

		// Only the chosen group gets a capture parameter and the other slots stay null, so group 2
		// gives null, null, capture.
		final RegExExtractor.CaptureParameter[] parameters = new RegExExtractor.CaptureParameter[_group + 1];
		parameters[_group] = new RegExExtractor.CaptureParameter(extract_as);
		// Earlier occurrences get no entry; with _matches 3 only index 2 is set.
		final List<List<RegExExtractor.CaptureParameter>> match_parameters = new SparseArrayList<List<RegExExtractor.CaptureParameter>>(_matches);
		match_parameters.set(_matches - 1, Arrays.asList(parameters));

		return new RegExExtractor(_search_pattern, match_parameters, decoder, HttpMessageFilters.CONTENT, null);
		}
	// Object
	@Override
	public boolean equals(final Object o)
		{
		if(this == o)
			return true;

		if(!super.equals(o))
			return false;

		final DynamicRegExExtractionAssignment other = (DynamicRegExExtractionAssignment) o;
		// The shared transaction set is compared by identity, which fits the identityHashCode in
		// hashCode and stays stable while that set is narrowed.
		return _search_pattern.equals(other._search_pattern)
			&& _matches == other._matches
			&& _group == other._group
			&& _match_decoders.equals(other._match_decoders)
			&& _txn_decoders == other._txn_decoders
			;
		}
	@Override
	public int hashCode()
		{
		final int self_hash = super.hashCode() ^ _search_pattern.hashCode() ^ _match_decoders.hashCode() ^ System.identityHashCode(_txn_decoders);
		// Rotating the match count moves it away from the low bits that the group index adds to.
		return self_hash + Integer.rotateLeft(_matches, 8) + _group;
		}
	// Fields
	private final Pattern _search_pattern;
	private final int _matches;
	private final int _group;
	private final Set<IVariableDecoder> _match_decoders;
	private final Set<IVariableDecoder> _txn_decoders;
	}
