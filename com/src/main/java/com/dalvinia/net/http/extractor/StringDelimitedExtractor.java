package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Used for extracting data from a server response that is delimited by
 * a fixed prefix and suffix.  For example an html response body may contain
 * a fixed prefix ending with <code>=</code> followed immediately by a
 * variable quantity, such as the value of a <code>name="input"</code>
 * HTML input tag.  The value could then be stored in a variable and
 * used as a substitute parameter later in the session recording.
 */
public class StringDelimitedExtractor
    extends BaseExtractor
    implements EditableHttpExtractor, DecodingExtractor        
{
    /**
     * The decoder may be null; getDecoder then picks one from the flag computed here, so the flag
     * is fixed at construction.
     */
    public StringDelimitedExtractor( byte[] prefix, byte[] suffix,
                                     int prefix_match_count, IVariableDecoder decoder,
                                     String variable_name, HttpMessageFilter extractionSource )
    {
        _prefix             = prefix;
        _suffix             = suffix;
        _prefix_match_count = prefix_match_count;
        _user_variable_name = variable_name;
        _decoder            = decoder;
        _encoding_required  = URLEncoder.isUrlEncoding(decoder);
        _extraction_source  = extractionSource;

    }

    @Override
    public HttpMessageFilter getHttpMessageFilter()
    {
        // Extract from the content when no source was given
        if ( _extraction_source==null )
        {
            // Stored so later calls return the same filter without testing again.
            _extraction_source = HttpMessageFilters.CONTENT;
        }
        return _extraction_source;
    }

    @Override
    public boolean requiresContent()
    {
        return true;
    }

    /**
     * Captures the data between the prefix and suffix anchors into the user variable.
     *
     * @throws ExtractorSourceNotFoundException if there is no content or an anchor can't be located
     */
    @Override
    public void extractData( HttpRequest   request,
                             HttpResponse  response,
                             UserState     user_state,
                             DataSourceAssembler assembler )
        throws ExtractorSourceNotFoundException
    {
        // The source is null when the filtered part of the response is absent.
        ByteArrayBuffer buffer = getHttpMessageFilter().capture(response);
        if ( buffer==null )
        {
            throw new ExtractorSourceNotFoundException("Response does not contain a body");
        }
        byte[] body_data = buffer.peekByteArray();
        if ( body_data==null )
        {
            throw new ExtractorSourceNotFoundException("Response body contains no content");
        }

        // Starts at -1 so the first increment begins the search at offset 0.
        int     prev_index = -1;
        int     index      = -1;
        // The do-while runs at least once, so a count of 0 or 1 both take the first prefix match.
        int     count      = _prefix_match_count;
        int     data_len   = buffer.getDataLength();

        // If prefix is null, start at very beginning
        if ( _prefix==null )
        {
            prev_index = 0;
        }
        else
        {
            // Each further match is searched for after the previous one
            do
            {
                // Each search starts one byte past the previous match, so matches may overlap:
                // prefix "aa" in "aaa" with count 2 matches at 0 and then at 1.
                prev_index += 1;
                index = ByteArrayUtils.findSubarray( body_data, prev_index, data_len-prev_index, _prefix );
                if ( index<0 )
                {
                    throw new ExtractorSourceNotFoundException("Prefix anchor could not be located");
                }
                // The value starts right after the last prefix match, or at offset 0 when there is
                // no prefix.
                prev_index = index;
            }
            while ( --count > 0 );
        }

        // Found the prefix match, look for end now
        int start_pos = prev_index + (_prefix!=null ? _prefix.length : 0);
        int end_pos;
        if ( _suffix!=null )
        {
            // The suffix is searched from the value start, so a suffix right after the prefix
            // captures an empty value.
            end_pos = ByteArrayUtils.findSubarray( body_data, start_pos, data_len-start_pos, _suffix );
        }
        else
        {
            // If no suffix, then data ends at the end of the line
            end_pos = ByteArrayUtils.findLineEnd( body_data, start_pos, data_len-start_pos );
        }
        // This covers both a missing suffix and a missing line end.
        if ( end_pos<0 )
        {
            throw new ExtractorSourceNotFoundException("Suffix anchor could not be located");
        }
        // Save data to the user's variables
        user_state.captureVariable( _user_variable_name, body_data, start_pos, end_pos-start_pos, getDecoder() );
    }


    /**
     * Used when doing prefix string matches.  Each further match
     * is searched for starting after the previous match.
     */
    public int getMatchCount()
    {
        return _prefix_match_count;
    }

    @Override
    public synchronized IVariableDecoder getDecoder()
    {
        // Synchronized so concurrent callers initialise and see the same decoder.
        if ( _decoder == null )
        {
            if ( _encoding_required )
            {
                _decoder = URLEncoder.FORM_URL_ENCODER;
            }
            else
            {
                _decoder = IVariableDecoder.NULL_DECODER;
            }
        }

        return _decoder;
    }

    public ByteBuffer getPrefixAnchor()
    {
        if ( _prefix==null )
        {
            return null;
        }
        return anchorToBuffer(_prefix);
    }

    public ByteBuffer getSuffixAnchor()
    {
        if ( _suffix==null )
        {
            return null;
        }
        return anchorToBuffer(_suffix);
    }

    private static ByteBuffer anchorToBuffer( byte[] anchor )
    {
        // ByteBuffer.wrap shares the array without copying; the read-only view keeps callers from
        // changing the anchor through it.
        return ByteBuffer.wrap(anchor).asReadOnlyBuffer();
    }

    @Override
    public String getVariableName()
    {
        return _user_variable_name;
    }


    @Override
    public CharSequence getDescription()
    {
        return TextFactory.getText( "StringDelimitedExtractor.description",
                    new Object[] {
                    Integer.valueOf(_prefix_match_count),
                    describeMatchString(_prefix, TextFactory.getText("ExtractorConfigurationPanel.start_of_line")),
                    describeMatchString(_suffix, TextFactory.getText("ExtractorConfigurationPanel.end_of_line")),
                    _user_variable_name } );
    }

    /**
     * Describes an anchor for display to the user, using the given default
     * text when there is no anchor.
     */
    private static String describeMatchString( byte[] anchor, String default_string )
    {
        if ( anchor!=null )
        {
            // Decoded with the platform default charset, for display only.
            return new String(anchor);
        }
        return default_string;
    }

    @Override
    public Actor replaceReferences( DataSourceReplacementContext context )
    {
        // Nothing here refers to a data source, so there is nothing to replace.
        return this;
    }

    private IVariableDecoder  _decoder            = null;

    protected final byte[]           _prefix;
    protected final byte[]           _suffix;
    protected final int              _prefix_match_count;
    public    final String           _user_variable_name;
    private         HttpMessageFilter _extraction_source;

    /**
     * Only consulted when no decoder was given.
     */
    @Deprecated
    protected final boolean    _encoding_required;

    private static final long serialVersionUID = -1434016739830216998L;
    
}
