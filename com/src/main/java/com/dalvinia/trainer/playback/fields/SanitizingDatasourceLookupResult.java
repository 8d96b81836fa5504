/*
 * Wraps a lookup result whose data source is a sanitizing transform applied to a whole composite
 * field, so callers can ask for either the transformed source or the source beneath it.
 * testForSanitizer recognises that case and returns null otherwise: the field must be a
 * ParsedCompositeFieldData with a whole-field encoding, and the source must be a
 * TransformedDataSource whose transformation equals that encoding. The two filterChildLookup
 * overloads use the same test. One substitutes this wrapper for a plain lookup result, and the
 * other strips the matching transform off a bare source.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

class SanitizingDatasourceLookupResult
    extends DatasourceLookupResult
{
    /**
     * Source as looked up, with the whole-field encoding still applied; getValue returns it when
     * asked for the non-pre-sanitized form.
     */
    private final TransformedDataSource _sanitizing_result;
    private final DatasourceLookupResult _pre_sanitized_result;

    private SanitizingDatasourceLookupResult(ParsedCompositeFieldData<?> field, TransformedDataSource result)
    {
        _sanitizing_result = result;
        // Built from the source underneath the transform, so child regions and the pre-sanitized
        // value are resolved without the encoding.
        _pre_sanitized_result = createResult(field, result.getTransformedSource());
    }

    @Override
    public DataSource getValue(boolean pre_sanitized)
    {
        return (!pre_sanitized) ? _sanitizing_result : _pre_sanitized_result.getValue(pre_sanitized);
    }

    @Override
    public DatasourceLookupResult getChild(int offset, int length)
    {
        // Children come from the pre-sanitized result, so offset and length are positions in the
        // un-transformed source.
        return _pre_sanitized_result.getChild(offset, length);
    }

    @Override
    public int hashCode()
    {
        // Addition binds tighter than XOR, so this computes (sanitized hash + inner hash rotated
        // 11 bits) XOR the class name hash.
        return _sanitizing_result.hashCode() + Integer.rotateLeft(_pre_sanitized_result.hashCode(), 11) ^ getClass().getName().hashCode();
    }

    @Override
    public boolean equals(Object that)
    {
        if (that == this) {
            return true;
        }

        if (!(that instanceof SanitizingDatasourceLookupResult)) {
            return false;
        }

        SanitizingDatasourceLookupResult other = (SanitizingDatasourceLookupResult) that;

        return _pre_sanitized_result.equals(other._pre_sanitized_result) && _sanitizing_result.equals(other._sanitizing_result);
    }

    static SanitizingDatasourceLookupResult testForSanitizer(BinaryValueFieldData field, DataSource lookup_result)
    {
        if (!(field instanceof ParsedCompositeFieldData<?>)) {
            return null;
        }

        ParsedCompositeFieldData<?> complex = (ParsedCompositeFieldData<?>) field;

        SanitizingTransform whole_field_encoding = complex.getWholeFieldEncoding();

        if (whole_field_encoding == null) {
            return null;
        }

        if (!(lookup_result instanceof TransformedDataSource)) {
            return null;
        }

        TransformedDataSource transformed_result = (TransformedDataSource) lookup_result;

        if (!whole_field_encoding.equals(transformed_result.getTransformation())) {
            return null;
        }

        return new SanitizingDatasourceLookupResult(complex, transformed_result);
    }

    static DatasourceLookupResult filterChildLookup(BinaryValueFieldData field, DatasourceLookupResult lookup_result)
    {
        // Tests the value the incoming result gives for true; when no sanitizer applies, the
        // incoming result is returned unchanged.
        SanitizingDatasourceLookupResult sanitizer = testForSanitizer(field, lookup_result.getValue(true));

        return sanitizer != null ? sanitizer : lookup_result;
    }

    static DataSource filterChildLookup(BinaryValueFieldData field, DataSource lookup_result)
    {
        if (field instanceof ParsedCompositeFieldData && lookup_result instanceof TransformedDataSource) {

            ParsedCompositeFieldData<?> complex = (ParsedCompositeFieldData<?>) field;
            TransformedDataSource transformed_lookup = (TransformedDataSource) lookup_result;
            SanitizingTransform whole_field_encoding = complex.getWholeFieldEncoding();

            // Only a transformation equal to the field's whole-field encoding is unwrapped; any
            // other transformed source is returned as given.
            if (transformed_lookup.getTransformation().equals(whole_field_encoding)) {
                return transformed_lookup.getTransformedSource();
            }
        }

        return lookup_result;
    }
}
