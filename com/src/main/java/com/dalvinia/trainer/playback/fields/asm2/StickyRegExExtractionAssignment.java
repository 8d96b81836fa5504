/*
 * Describes one learned extraction: a given capture group of the n-th match of a regex over
 * filtered response text, with sticky groups bound to data sources. createExtractor turns this
 * into a RegExExtractor parameter table, and getDependancies adds the fields the sticky bindings
 * rely on. Equality covers the pattern, match and group positions, decoder, sticky bindings and
 * filter, and the hash is fixed at construction.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.TranslatableText;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.SparseArrayList;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

class StickyRegExExtractionAssignment extends SingleExtractorAssignment {

    public StickyRegExExtractionAssignment(AssignmentSource source, Pattern search_pattern, int match_index, int group_index, EncodableDetectorBase.EncodingMatch decoder, DataSource[] sticky_data_sources, FieldFacade[] sticky_fields, HttpMessageFilter source_filter, TranslatableText custom_name) {
        super(source);

        this._search_pattern = search_pattern;
        this._match_index = match_index;
        this._group_index = group_index;
        this._decoder = decoder;
        // The arrays are cloned so later changes to the caller's arrays cannot alter this
        // assignment or its precomputed hash.
        _sticky_fields = sticky_fields.clone();
        _sticky_data_sources = sticky_data_sources.clone();
        this._source_filter = source_filter;
        this._custom_name = custom_name;

        // The hash is computed once here from the array contents as they are now, so the sticky
        // entries must not change afterward.
        this._hash_code = calculateHashCode();
    }

    public Set<FieldFacade> getDependancies() {
        LinkedHashSet<FieldFacade> dependencies = new LinkedHashSet<FieldFacade>();
        dependencies.addAll(super.getDependancies());
        for(FieldFacade dependency : _sticky_fields) {
            if(dependency != null) {
                dependencies.add(dependency);
            }
        }

        return dependencies;
    }

    @Override
    protected HttpExtractor createExtractor(String target_source_id) {
        // The table is sized to hold both the target group and every sticky slot. Example: group 2
        // with three sticky slots gives max(2,3)+1 = 4 entries, some of them left null.
        RegExExtractor.CaptureParameter[] capture_parameters = new RegExExtractor.CaptureParameter[Math.max(_group_index,_sticky_data_sources.length)+1];
        capture_parameters[_group_index] = new RegExExtractor.CaptureParameter(target_source_id);

        // Sticky bindings are written after the target, so if the target index also had a sticky
        // source, the sticky binding would replace it.
        for(int i=0; i<_sticky_data_sources.length; ++i) {
            if(_sticky_data_sources[i] != null) {
                capture_parameters[i] = new RegExExtractor.CaptureParameter("*ignored", _sticky_data_sources[i]);
            }
        }

        // match_index is 1-based: for match_index 3, only slot 2 of the per-match list gets
        // parameters.
        List<List<RegExExtractor.CaptureParameter>> parameters = new SparseArrayList<List<RegExExtractor.CaptureParameter>>(_match_index);
        parameters.set(_match_index-1, Arrays.asList(capture_parameters));

        return new RegExExtractor(_search_pattern, parameters, _decoder._decoder, _source_filter, _custom_name);
    }

    @Override
    protected boolean isValuePreEncoded() {
        return _decoder._override_field_encoding;
    }

    /**
     * The custom name is not compared, so assignments that differ only in display name are equal.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!super.equals(o)) return false;

        StickyRegExExtractionAssignment that = (StickyRegExExtractionAssignment) o;

        return this._search_pattern.equals(that._search_pattern)
            && this._match_index == that._match_index
            && this._group_index == that._group_index
            && this._decoder.equals(that._decoder)
            && Arrays.deepEquals(this._sticky_fields, that._sticky_fields)
            && Arrays.deepEquals(this._sticky_data_sources, that._sticky_data_sources)
            && this._source_filter.equals(that._source_filter)
                ;
    }

    @Override
    public int hashCode() {
        return _hash_code;
    }

    /**
     * Combines the members that equals compares, except the filter, so equal assignments get equal
     * hashes as long as the parent's hash agrees with its own equality.
     */
    public int calculateHashCode() {
        return (super.hashCode() ^ _search_pattern.hashCode() ^ _decoder.hashCode())
                + Integer.rotateLeft(_match_index, 8)
                + _group_index
                + Arrays.deepHashCode(_sticky_data_sources)
                + Arrays.deepHashCode(_sticky_fields)
                ;
    }

    private final int _hash_code;

    private final Pattern _search_pattern;
    private final int _match_index;
    private final int _group_index;
    private final FieldFacade[] _sticky_fields;
    private final DataSource[] _sticky_data_sources;
    private final EncodableDetectorBase.EncodingMatch _decoder;
    private final HttpMessageFilter _source_filter;
    private final TranslatableText _custom_name;
}
