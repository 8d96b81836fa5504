package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Captures text which follows a specified data text, possibly by the Nth
 * instance within the HTML body content.
 */
public class ContentIndexedUrlExtractor extends ContentUrlParameterExtractor
{
    /**
     * Construct an indexed region extractor.
     * 
     * @param search_key
     *            search key used to scan content
     * @param match_on_iteration
     *            On which occurrence to capture data. This number is 1-based,
     *            ie the first index is 1.
     * @param quoted_attributes_only
     *            Require that the URL string must be within quotes?
     * @param target_variable
     *            The variable to receive captured data
     */
    @Deprecated
    public ContentIndexedUrlExtractor(byte[] search_key,
                                      int match_on_iteration,
                                      boolean quoted_attributes_only,
                                      String target_variable)
    {
        super(search_key, quoted_attributes_only, target_variable);
        this._match_on_iteration = match_on_iteration;
    }

    /**
     * Construct an indexed region extractor.
     * 
     * @param search_key
     *            search key used to scan content
     * @param match_on_iteration
     *            On which occurrence to capture data. This number is 1-based,
     *            ie the first index is 1.
     * @param quoted_attributes_only
     *            Require that the URL string must be within quotes?
     * @param target_variable
     *            The variable to receive captured data
     * @param decoder
     *            Decoder for extracted text
     */
    public ContentIndexedUrlExtractor(DataSource search_key,
                                      int match_on_iteration,
                                      boolean quoted_attributes_only,
                                      String target_variable,
                                      IVariableDecoder decoder)
    {
        super(search_key, quoted_attributes_only, target_variable, decoder);
        this._match_on_iteration = match_on_iteration;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Initialize the counter which decides which occurrence to capture as the
     * first task.
     */
    public synchronized byte[] extractData(HttpRequest request,
                                           HttpResponse response,
                                           DataSourceAssembler assembler) throws OutOfDataError
    {
        this._matches_remaining = _match_on_iteration;
        final byte[] data = super.extractData(request, response, assembler);
        // Reset so that calls to extract outside this method never match.
        this._matches_remaining = -1;
        return data;
    }

    /**
     * Overriden to filter out captures until the capture instance is centered
     * over the requested occurrence.
     * 
     * @return the data at the requested occurrence, otherwise null
     */
    protected byte[] extract(byte[] data,
                             int offset,
                             int limit,
                             byte[] search_key)
    {
        // The count drops only for occurrences that reach extract, that is, those with a parsed
        // attribute value. With N=3, the first two return null and the third is extracted. If the
        // parent returns null for the Nth, the count goes negative and no later occurrence
        // matches.
        if (--this._matches_remaining != 0) return null;

        return super.extract(data, offset, limit, search_key);
    }

    /** {@inheritDoc} */
    public CharSequence getDescription()
    {
        return TextFactory.getText("ContentIndexedUrlExtractor.description",
                new Object[]{getLocationDescription(), getSearchKeyDescription(),
                getVariableName(), Integer.valueOf(_match_on_iteration)});
    }

    /**
     * The iteration which can be search for captured data If > 0 then we are
     * currently actively extracting.
     */
    private transient int _matches_remaining = -1;

    private static final long serialVersionUID = -6738377771683815400L;

    /** Which match instance is extracted as the user variable. */
    private final int _match_on_iteration;
}
