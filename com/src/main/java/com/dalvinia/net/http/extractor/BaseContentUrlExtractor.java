package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * Parent class for handling scanning response body for URL instances.
 */
public abstract class BaseContentUrlExtractor extends BaseExtractor implements Serializable
{
    /** Construct an extractor. */
    protected BaseContentUrlExtractor(String variable_name, boolean quoted_attributes_only)
    {
        this._variable_name = variable_name;
        this._quoted_attributes_only = quoted_attributes_only;
    }

    /** {@inheritDoc} */
    public boolean requiresContent()
    {
        return true;
    }

    /** {@inheritDoc} */
    public void extractData(HttpRequest request,
                            HttpResponse response,
                            UserState state,
                            DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException,
        OutOfDataError
    {
        // A null result means the body was missing or no match was extractable; this is reported
        // as a missing source, not as an empty value.
        byte[] data = extractData(request, response, assembler);
        if (data == null)
            throw new ExtractorSourceNotFoundException(
                    "Could not locate URL with query parameter "
                            + new String(getSearchKey(assembler)));

        if (_debug_show_extraction)
            Debug.log.out("BaseContentUrlExtractor.extractData(): "
                    + this._variable_name + "=" + new String(data)
                    + "\n  from: " + request.getHostPathQuery());

        // Stored as a URL segment rather than a plain variable.
        state.setUrlSegment(this._variable_name, data);
    }

    /**
     * Determines if this extractor can extract text from the given site.
     * 
     * @param data
     * @param offset
     * @param limit 
     * @param search_key the {@link #getSearchKey} entry to search on.
     * @return true if the URL should be extracted
     */
    protected boolean isExtractable(byte[] data,
                                    int offset,
                                    int limit,
                                    byte[] search_key)
    {
        // Every location is currently accepted.
        return true;
    }
    
    /**
     * Extract the value held in a tag as a URL.
     * 
     * @param data
     * @param offset
     * @param limit 
     * @param search_key the {@link #getSearchKey} entry to search on.
     * @return the URL value if it is extracted, or <CODE>null</CODE> if evaluated
     *         but not extractable.
     */
    protected abstract byte[] extract(byte[] data,
                                      int offset,
                                      int limit,
                                      byte[] search_key);
    
    /**
     * Obtain the target string which is searched for within the HTML content.
     * 
     * @param assembler used to resolve source references, or null if not needed
     * @return a term which will prefix the URL to be extracted
     * @throws OutOfDataError if the search key is determined from a source with data
     */
    protected abstract byte[] getSearchKey(DataSourceAssembler assembler) throws OutOfDataError;
    
    /**
     * Extracts a URL from the response content.
     * 
     * @param request
     * @param response
     * @param assembler used to resolve source references, or null if not needed
     * @return extracted URL data
     * @throws OutOfDataError if the target URL will be determined with a dependant source
     */
    public byte[] extractData(HttpRequest request,
                              HttpResponse response,
                              DataSourceAssembler assembler) 
        throws OutOfDataError
    {
        // Without a body or a backing array there is nothing to scan; the caller turns this null
        // into an exception.
        final ByteArrayBuffer response_content_buffer = response.getContent();
        if (response_content_buffer == null) return null;
        
        final byte[] raw_data = response_content_buffer.peekByteArray();
        if (raw_data == null) return null;
        
        // Only the first getDataLength bytes are valid; the peeked array may be longer.
        final int raw_data_length = response_content_buffer.getDataLength();
        final byte[] search_key = getSearchKey(assembler);
        
        // Starts at -1 so the first search begins at offset 0. Each later pass resumes one byte
        // past the previous hit, so overlapping keys are still found.
        int i = -1;
        byte[] extracted_data = null;
        for (;;)
        {
            // The length passed is the remaining window. With i=9 and length 100, the search
            // covers bytes 10 to 99.
            i = ByteArrayUtils.findSubarray(
                    raw_data, i + 1, raw_data_length - i - 1, search_key);
            if (i < 0) break;
            
            if (!isExtractable(raw_data, i, raw_data_length, search_key)) 
                continue;
            
            final SearchResult result = TextContentParser.getAttributeValue(
                    raw_data, raw_data_length, i, search_key.length, _quoted_attributes_only);
            // The key is not followed by an attribute value here, for example because it is
            // unquoted when only quoted values are allowed, so keep searching.
            if (result == null) continue;
            
            extracted_data = extract(raw_data, result._match_start, result._match_end, search_key); 
            // The first non-null extraction wins. Subclasses may return null to skip an
            // occurrence.
            if (extracted_data != null) return extracted_data;
        }
        // This is always null here, because any non-null value has already been returned.
        return extracted_data;
    }
    
    /**
     * Obtain the name of the variable holding extracted data.
     * 
     * @return name of the variable where extracted values are placed
     */
    public String getVariableName()
    {
        return this._variable_name;
    }
    
    /** @return additional description for the location the extractor will scan for URL's */
    protected String getLocationDescription()
    {
        return TextFactory.getText(
                "BaseContentUrlExtractor."
                        + (_quoted_attributes_only ? "quoted" : "unrestricted"));
    }
    
    /**
     * Serialisation id; changing it breaks reading stored extractors.
     */
    static final long serialVersionUID = 7671221566550043302L;

    /** The name of the variable capturing values extracted from this page. */
    private String _variable_name;

    /** Required that the URL must be contained in quotes? */
    protected final boolean _quoted_attributes_only;
}
