package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * This class will extract the named field from an HTML body and place the value into
 * the user variable.
 */
@Deprecated
public class ContentFormFieldExtractor extends BaseExtractor implements Serializable
{
    /**
     * Construct an extractor for a form field which is explicitly named.
     * 
     * @param field_name field name which is tracked
     * @param variable_name user variable which maintains the extracted value
     * @param match_index index into field instances which are searched (first index is '1')
     */
    public ContentFormFieldExtractor(byte[] field_name,
                                     String variable_name,
                                     int match_index)
    {
        this._field_name = field_name;
        this._variable_name = variable_name;
        this._match_index = match_index;
    }
    
    /**
     * Construct an extractor for a form field which is dynamically named.
     * 
     * @param field_name field name which is tracked
     * @param variable_name user variable which maintains the extracted value
     * @param match_index index into field instances which are searched
     *            (first index is '1')
     * @param dynamic_name_part part of the field name which is parameterized
     * @param dynamic_name_variable variable which holds the dynamic
     *            portion of the name
     */
    public ContentFormFieldExtractor(byte[] field_name,
                                     String variable_name,
                                     int match_index,
                                     String dynamic_name_part,
                                     String dynamic_name_variable)
    {
        this._field_name = field_name;
        this._variable_name = variable_name;
        this._match_index = match_index;
        this._dynamic_name_part = dynamic_name_part;
        // The dynamic part is located once here. If it is absent from the field name, the index is
        // negative and the later replace gets a bad offset.
        if (this._dynamic_name_part != null)
        {
            this._dynamic_name_part_bytes = _dynamic_name_part.getBytes();
            this._dynamic_name_part_index = ByteArrayUtils.findSubarray(
                    _field_name, 0, _field_name.length,
                    this._dynamic_name_part_bytes);
        }
        this._dynamic_name_variable = dynamic_name_variable;
    }

    /** {@inheritDoc} */
    public boolean requiresContent()
    {
        return true;
    }

    /** {@inheritDoc} */
    public void extractData(HttpRequest original_request,
                            HttpResponse response,
                            UserState state,
                            DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException,
            OutOfDataError
    {
        final byte[] field_name;
        if (_dynamic_name_part == null)
            field_name = _field_name;
        else
        {
            // The variable is expected to be set. A null value would throw a NullPointerException
            // at the length check.
            byte[] post_name_fragment = state.getVariable(_dynamic_name_variable);
            // When the lengths are equal the bytes are overwritten in a copy, so the shared
            // _field_name is never altered. Otherwise a new array of the new length is built.
            if (post_name_fragment.length == _dynamic_name_part_bytes.length)
            {
                field_name = ByteArrayUtils.copy(_field_name);
                ByteArrayUtils.replace(field_name,
                        _dynamic_name_part_index,
                        _dynamic_name_part_bytes.length,
                        post_name_fragment);
            }
            else
                field_name = ByteArrayUtils.replace(
                        _field_name,
                        _dynamic_name_part_index,
                        _dynamic_name_part_bytes.length,
                        post_name_fragment);
        }

        extractData(response, field_name, _match_index, state, _variable_name);
    }
    
    /** {@inheritDoc} */
    public CharSequence getDescription()
    {
        final String description_field_name = new String(_field_name);
        final DataSourceInitializer initializer = DataSourceInitializer.upgradeTag(this);
        
        final String adjusted_field_name;
        if (_dynamic_name_part == null)
            adjusted_field_name = description_field_name;
        else
            adjusted_field_name = TextFactory.getText(
                    "ContentFormField.dyn_name_description", new Object[]{description_field_name,
                    new String(_dynamic_name_part), new UserStateSource(initializer, _dynamic_name_variable)});
        
        return TextFactory.getText("ContentFormField.description", 
                new Object[]{Integer.valueOf(_match_index), VALUE, adjusted_field_name, new UserStateSource(
                        initializer, _variable_name)});
    }
    
    /**
     * Extract a single form data value from a response body.
     * 
     * @param response
     * @param field_name text identifying the field to extract
     * @param match_index the instance of the field we want
     * @param state
     * @param variable_name the variable to store the extracted value
     * @throws ExtractorSourceNotFoundException
     */
    public static void extractData(HttpResponse response,
                                   byte[] field_name,
                                   int match_index,
                                   UserState state,
                                   String variable_name) throws ExtractorSourceNotFoundException
    {
        final ByteArrayBuffer response_content_buffer = response.getContent();
        if (response_content_buffer == null)
            throw new ExtractorSourceNotFoundException("Response has no body");
        
        final byte[] raw_data = response_content_buffer.peekByteArray();
        if (raw_data == null)
            throw new ExtractorSourceNotFoundException("Response body has no content");
        
        final SearchResult result = locateFieldValue(
                raw_data, response_content_buffer.getDataLength(), field_name, match_index);

        // Always perform an extraction. Otherwise, user variables never
        // decay correctly
        // after being populated (the first time).
        if (result == null)
            state.setVariable(variable_name, ByteArrayUtils.EMPTY_DATA);
        else
            state.captureVariable(variable_name,
                    raw_data,
                    result._match_start, result.length(),
                    RAW_HTML_DECODER);
            
        if (_debug_show_extraction)
            Debug
                    .log
                    .out("ContentFormFieldExtractor.extractData() - extracted value '"
                            + (result == null ? "" : result.getString(raw_data))
                            + "' from field "
                            + new String(field_name)
                            + " into "
                            + variable_name);
    }

    /**
     * Return the first value found from searching for the field name within raw_data.
     *            
     * @param raw_data search data
     * @param raw_data_length length of the search text
     * @param field_name the first occurrence of this field
     * @return search found in the data
     * @throws ExtractorSourceNotFoundException
     *             if the named tag cannot be found within the response body
     */
    public static byte[] getFieldValue(byte[] raw_data, int raw_data_length, byte[] field_name)
            throws ExtractorSourceNotFoundException
    {
        return getFieldValue(raw_data, raw_data_length, field_name, 1);
    }

    /**
     * Iterate until we discover an iteration of the requested field name within
     * raw_data which has an enclosing tag.
     * 
     * @param raw_data search data
     * @param raw_data_length length of the search text
     * @param field_name name of the field which is searched
     * @param matches which occurrence of the field
     * @return null if not found, or the matching result
     * @throws ExtractorSourceNotFoundException
     *             if the named tag cannot be found within the response body
     */
    public static SearchResult locateFieldValue(final byte[] raw_data,
                                                final int raw_data_length,
                                                final byte[] field_name,
                                                int matches)
        throws ExtractorSourceNotFoundException
    {
        // matches is 1-based: 1 takes the first occurrence. A value of 0 or less still runs once
        // and takes the first.
        SearchResult result = null;
        int offset = -1;
        do
        {
            offset = ByteArrayUtils.findSubarray(
                    raw_data, offset + 1, raw_data_length - offset - 1, field_name);
            // Running out of occurrences throws, so the method never returns partial progress for
            // an Nth match that does not exist.
            if (offset < 0)
                throw new ExtractorSourceNotFoundException(
                        "Could not find source input tag for form field "
                                + new String(field_name));

            final SearchResult attribute = TextContentParser.getAttributeValue(
                    raw_data, raw_data_length, offset, false);
            if (attribute == null) continue;

            // The hit must be exactly the attribute value. If it is only a prefix or suffix, skip
            // ahead to near the end of that value before searching again.
            if (attribute._match_start != offset || attribute.length() != field_name.length)
            {
                // ignore this. It's similar to my pattern. The word start may match
                // but the
                // word finish does not. (eg: 'first' vs. 'firstname')
                offset = Math.max(offset, attribute._match_end - field_name.length);
                continue;
            }
            
            // find the enclosing tag so the associated value can be captured.
            final SearchResult enclosing_form_result = TextContentParser.enclosingTag(
                    raw_data, raw_data_length, offset);
            // A name with no enclosing tag does not count toward matches.
            if (enclosing_form_result == null) continue;// could not find an enclosing tag
            
            // try to scan and extract the VALUE attribute from the tag.
            final SearchResult input_result = TextContentParser.getAttributeValue(
                    raw_data, enclosing_form_result,
                    ContentFormFieldExtractor.VALUE_ATTRIB);
            
            // --matches only on form fields which are tied to enclosing tags
            result = input_result;
            --matches;
            
            // skip ahead to the input value --> don't match on values
            if (input_result != null && input_result._match_end > offset) offset = input_result._match_end;
        }
        while (matches > 0);
        
        return result;
    }

    /**
     * Return the Nth value found from searching for the field name within raw_data.
     *            
     * @param raw_data search data
     * @param raw_data_length length of the search text
     * @param field_name the first occurrence of this field
     * @param matches which matched instance of the target field
     * @return search found in the data
     * @throws ExtractorSourceNotFoundException
     *             if the named tag cannot be found within the response body
     */
    public static byte[] getFieldValue(byte[] raw_data,
                                       final int raw_data_length,
                                       byte[] field_name,
                                       int matches)
        throws ExtractorSourceNotFoundException
    {
        final SearchResult result = locateFieldValue(raw_data, raw_data_length, field_name, matches);
        // A tag found without a VALUE gives empty data, not an exception.
        if (result == null)
            return ByteArrayUtils.EMPTY_DATA;
        else
            return ByteArrayUtils.copy(raw_data, result._match_start, result.length());
    }

    /** {@inheritDoc} */
    public String getVariableName()
    {
        return _variable_name;
    }

    /** @return the non-dynamic name of the field we are extracting */
    public byte[] getFieldName()
    {
        return _field_name;
    }
    
    /** @return true if this field has a dynamically generated name */
    public boolean isDynamicallyNamedField()
    {
        if (_dynamic_name_part == null) return false;
        
        return true;
    }
    
    /** {@inheritDoc} */
    public String toString()
    {
        return "ContentFormFieldExtractor" + getSuperString();
    }
    
    /** {@inheritDoc} */
    public String getSuperString()
    {
        final String field_description;
        if (_dynamic_name_part == null)
            field_description = ", extract field '"
                + new String(_field_name) + "' into user variable '"
                + _variable_name + "'";
        else
            field_description = ", extract field '"
                + new String(_field_name) + "' (" + _dynamic_name_part
                + "<--" + _dynamic_name_variable + ") into user variable '"
                + _variable_name + "'";

        return field_description + super.getSuperString();
    }
    
    /** {@inheritDoc} */
    @Override
    public int getPriority()
    {
        /*
         * Any dynamic form fields are treated as very high priority items, so
         * they are resolved within any dependencies (they depend on user
         * parameters that must be resolved before they are accessed).
         */
        if (_dynamic_name_part == null)
            return super.getPriority();
        else
            return 1000;
    }
    
    /** {@inheritDoc} */
    public String getDependantVariable()
    {
        return _dynamic_name_variable;
    }
    
    /** {@inheritDoc} */
    public Actor replaceReferences(DataSourceReplacementContext replacer)
    {
        // TODO: create implementation
        return this;
    }

    /** The full name (with encoded "=") part for this field name. */
    private byte[] _field_name = null;

    /** The user variable which tracks the field value across iterations. */
    private String _variable_name = null;

    /** What element of the field is searched. This is a 1-based index. */
    private final int _match_index;

    /*
     * Since we will also support dynamically named fields, we need to obtain
     * post name fragments as strings. However, it is more efficient to work
     * with a byte array representation.
     */
    /** The non-static part of a field name, if the name is dynamic. */
    private String _dynamic_name_part = null;

    /** Holds the byte equivilent of _dynamic_name_part. */
    private byte[] _dynamic_name_part_bytes = null;

    /** The variable name to use for a parameterized field name. */
    private String _dynamic_name_variable = null;

    /** The position within the field name where the dynamic part is located. */
    private int _dynamic_name_part_index = 0;

    /** Marker for info about searching for value attributes. */
    public static final String VALUE = "VALUE";

    /** The name of the form tag. */
    public static final byte[] FORM_TAG = "FORM".getBytes();

    /** The server URL (action handler). */
    public static final byte[] ACTION_ATTRIB = "action".getBytes();

    /** The carrier attribute for a field value. */
    public static final byte[] VALUE_ATTRIB = VALUE.getBytes();

    /**
     * Decoder used to handle form fields. We don't want to modify the decoder
     * outside of this class.
     */
    private static final IVariableDecoder FORM_FIELD_DECODER = EntityDecoder
            .suggestDecoder(URLEncoder.FORM_URL_ENCODER);

    /** Decoder which leaves the data unchanged */
    private static final IVariableDecoder RAW_HTML_DECODER = EntityDecoder
            .suggestDecoder(IVariableDecoder.NULL_DECODER);

    private static final long serialVersionUID = -947777807736882187L;
}
