/*
 * Describes how to set a playback variable from one capture group of the nth qualified match of a
 * regular expression over a response's content. It stores the match ordinal, the group, the
 * candidate decodings and the decoder set shared across the transaction. createExtractor turns
 * these into a RegExExtractor: the target group captures the variable, and the qualifier groups
 * are bound to the name and value sources so that only matching occurrences count. Equality and
 * hashing use the identity of the shared decoder set.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.SparseArrayList;
import com.dalvinia.util.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

class RegExExtractionAssignment
    extends SingleExtractorAssignment
{
    /**
     * matches is the 1-based ordinal among qualified matches, and a negative qualifier means that
     * group is not bound.
     */
    public RegExExtractionAssignment(AssignmentSource source, final Pattern search_pattern, 
        final int matches, final int group, final Collection<EncodableDetectorBase.EncodingMatch> match_decodings,
        final Set<IVariableDecoder> txn_decoders, final DataSource name_datasource,
        final FieldFacade name_component,
        final int name_qualifier, final FieldFacade value_component, 
        final int value_qualifier)
    {
        super(source);
        _search_pattern = search_pattern;
        _matches = matches;
        _group = group;
        _match_decodings = match_decodings;
        _txn_decoders = txn_decoders;
        _name_qualifier = name_qualifier;
        _name_datasource = name_datasource;
        _name_component = name_component;
        _value_qualifier = value_qualifier;
        _value_component = value_component;
    }

    @Override
    public Set<FieldFacade> getDependancies()
    {
        Set<FieldFacade> dependencies = new HashSet<FieldFacade>();
        dependencies.addAll(super.getDependancies());
        // The name and value fields are dependencies because createExtractor reads their current
        // sources for the qualifier groups.
        if (_name_component != null) { dependencies.add(_name_component); }
        if (_value_component != null) { dependencies.add(_value_component); }
        return dependencies;
    }

    private EncodableDetectorBase.EncodingMatch selectBestEncodingMatch()
    {
        // Returns the first candidate decoding whose decoder is still in the transaction-wide set,
        // else the first candidate. Because the detector keeps narrowing that set, the choice can
        // change between calls.
        if (!_txn_decoders.isEmpty()) {
            for (final EncodableDetectorBase.EncodingMatch em: _match_decodings) {
                if (_txn_decoders.contains(em._decoder)) {
                    return em;
                }
            }
        }
        return CollectionUtils.first(_match_decodings);
    }
    
    @Override
    protected HttpExtractor createExtractor(final String var)
    {
        final EncodableDetectorBase.EncodingMatch match = selectBestEncodingMatch();
        // The array covers the highest group used. For example, with group 2, name qualifier 1 and
        // no value qualifier it has length 3, and slots without a binding stay null.
        final RegExExtractor.CaptureParameter[] groups = new RegExExtractor.CaptureParameter[Math.max(Math.max(_name_qualifier, _value_qualifier), _group) + 1];
        groups[_group] = new RegExExtractor.CaptureParameter(var);
        // A qualifier group is bound only when it differs from the target group and its field
        // component was kept.
        if (_name_qualifier >= 0 && _name_qualifier != _group && _name_component != null) {
            // The name seen in the matching response takes precedence; otherwise the name field's
            // current source is used, and it must exist.
            if (_name_datasource == null) {
                final DataSource value = _name_component.getCurrentSource(false);
                if (value == null) {
                	throw new NullPointerException();
                }
                groups[_name_qualifier] = new RegExExtractor.CaptureParameter("*ignored", value );
            } else {
            	groups[_name_qualifier] = new RegExExtractor.CaptureParameter("*ignored", _name_datasource);
            }
        }
        if (_value_qualifier >= 0 && _value_qualifier != _group && _value_component != null) {
            groups[_value_qualifier] = new RegExExtractor.CaptureParameter("*ignored", _value_component.getCurrentSource(false));
        }
        // Only entry _matches - 1 is filled. For example, matches 3 fills index 2, so the capture
        // settings apply to the third qualified match.
        final List<List<RegExExtractor.CaptureParameter>> match_parameters = new SparseArrayList<List<RegExExtractor.CaptureParameter>>(_matches);
        match_parameters.set(_matches -1, Arrays.asList(groups));
        return new RegExExtractor(_search_pattern, match_parameters, 
            match._decoder, HttpMessageFilters.CONTENT, null);
    }
    
    @Override
    protected boolean isValuePreEncoded()
    {
        // Reports the pre-encoding flag of the decoding createExtractor would pick.
        return selectBestEncodingMatch()._override_field_encoding;
    }
    
    @Override
    public boolean equals(final Object o)
    {
        if (this == o) { return true; }
        if (!super.equals(o)) { return false; }
        final RegExExtractionAssignment that = (RegExExtractionAssignment) o;
        // The decoder set is compared by reference, matching the identity hash in hashCode,
        // because its contents keep shrinking after construction.
        return _search_pattern.equals(that._search_pattern) &&
        	_matches == that._matches &&
        	_group == that._group &&
        	_match_decodings.equals(that._match_decodings) &&
        	_txn_decoders == that._txn_decoders &&
        	Utils.equal(_name_component, that._name_component) &&
        	Utils.equal(_value_component, that._value_component) &&
        	_name_qualifier == that._name_qualifier &&
        	_value_qualifier == that._value_qualifier;
    }
    
    @Override
    public int hashCode()
    {
        return (super.hashCode() ^ _search_pattern.hashCode() ^ _match_decodings.hashCode() ^
        	System.identityHashCode(_txn_decoders)) + Integer.rotateLeft(_matches, 8) + _group;
    }

    private final Pattern _search_pattern;
    private final int _matches;
    private final int _group;
    private DataSource _name_datasource;
    private FieldFacade _name_component;
    private FieldFacade _value_component;
    private final int _name_qualifier;
    private final int _value_qualifier;
    private final Collection<EncodableDetectorBase.EncodingMatch> _match_decodings;
    private final Set<IVariableDecoder> _txn_decoders;
}
