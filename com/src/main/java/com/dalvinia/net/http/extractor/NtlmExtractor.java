/*
 * Copies the NTLM challenge from a response's WWW-Authenticate header into a user variable named
 * "#NTLM" followed by a numeric suffix. extractData scans the headers in order, takes the value of
 * the first WWW-Authenticate header after the scheme name and one separator character, and stores
 * those bytes. It throws ExtractorSourceNotFoundException when no such header exists. Only headers
 * are read, so no stored body is needed.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

@Deprecated
public class NtlmExtractor extends BaseExtractor implements NtlmActor, Serializable
{
    public NtlmExtractor(final int numeric_suffix)
        {
        // For example, suffix 2 gives the variable name "#NTLM2".
        _strNtlm = NTLM_USER_PREFIX + numeric_suffix;
        }

    @Override
    public boolean requiresContent()
        {
        return false; // we like to find data within the headers, immediately!
        }

    @Override
    public void extractData(HttpRequest req, HttpResponse rsp, UserState user_state
    , DataSourceAssembler data_source)
    throws ExtractorSourceNotFoundException
        {
        boolean header_found = false;
        final HeaderSet headers = rsp.getHeaders();
        final int num_headers = headers.getNumberHeaders();
        for (int iHeader = 0; iHeader < num_headers; iHeader++)
            {
            // Only the first WWW-Authenticate header is used, and its scheme is not checked
            // against NTLM.
            if (headers.getHeaderType(iHeader) == HeaderID.WWW_AUTHENTICATE)
                {
                // Skips the four characters of "NTLM" plus one separator. For a value "NTLM abc"
                // starting at offset s with length 8, the copy starts at s+5 with length 3, giving
                // "abc".
                byte[] ntlm_message = ByteArrayUtils.copy(headers.peekBytes()
                        ,headers.getHeaderValueStart(iHeader) + NTLM.length() + 1
                        ,headers.getHeaderValueLength(iHeader) - NTLM.length() - 1);
                // The copied bytes are stored as they are, with no decoding.
                user_state.setVariable(_strNtlm, ntlm_message);
                header_found = true;
                break;
                }
            }
        // Missing the header is an error, and the message suggests parallel mode as a possible
        // cause.
        if (!header_found)
            throw new ExtractorSourceNotFoundException("NTLM: Unable to find the " 
                    + HeaderID.WWW_AUTHENTICATE.toString() + " header.  (Running in "
                    + "parallel mode?)");
        }

    public CharSequence getDescription()
        {
        return TextFactory.getText("NtlmExtractor.description", new Object[]{_strNtlm});
        }

    /**
     * Returns the identifier of the user variable within which an extracted 
     * value would be stored.
     */
    public String getVariableName()
        {
        return _strNtlm;
        }

    /**
     * This component does not make any references to User variables in the
     * state.
     */
    public Actor replaceReferences(DataSourceReplacementContext map)
        {
        return this;
        }

    /**
     * @return The name of the user variable for storing the target value.
     */
    public String getNtlmIdentifier()
        {
        return _strNtlm;
        }

    /**
     * The variable name is set once, by the constructor.
     */
    public String _strNtlm = null;

    static final long serialVersionUID = 7679601299303278615L;
    public static final String NTLM = "NTLM";
    public static final String NTLM_USER_PREFIX = "#NTLM";
    }
