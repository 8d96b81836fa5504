package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

/**
 * Base for cookie extractors: never required, binds no user variable and needs no response body,
 * so cookie handling never fails a transaction and never waits for content.
 */
public abstract class AbstractCookieExtractor extends BaseExtractor
{
    private static final long serialVersionUID = 4234715771892087439L;

    /**
     * Determine the domain that is implied by the original request.
     * 
     * @param request request with headers to extract host information
     * @param assembler used to determine how the request was
     *        configured, or null for a raw URL: 
     * @return text that describes the host referred to in the URL
     */
    protected static String getDomainString(HttpRequest request,
            DataSourceAssembler assembler)
    {
        if (assembler != null)
        {
            // The assembler rebuilds the host the request was actually sent to, which can differ
            // from the recorded Host header once the URL is parameterised.
            final HttpTransaction trans = assembler.getTransaction();
            if (trans != null)
            {
                try
                {
                    return HostHeaderParser.getHost(HttpUrlFieldParser
                            .getValueAsString(
                                    trans.getRequestDataSource().getUrlSource(),
                                    HttpUrlFieldParser.UrlField.HostPort,
                                    assembler));
                }
                catch (OutOfDataError e)
                {
                    // Couldn't re-create the URL. We'll just rely on the
                    // Headers
                    Debug.log.out(
                            "CookieExtractor - unable to resolve hostname used when sending request: "
                                    + request.getFullURL(trans.isSecure()), e);
                }
            }
        }
        
        // Fallback when there is no assembler or transaction, or the URL could not be rebuilt.
        return request.getHeaders().getHost();
    }

    /**
     * Determine the domain that is implied by the original request.
     * 
     * @param request
     * @param assembler used to determine how the request was
     *        configured, or null for a raw URL: 
     * @return byte[]
     */
    protected static byte[] getDomain(HttpRequest request,
            DataSourceAssembler assembler)
    {
        // Byte form of getDomainString; the resolution order and fallback are the same, so keep
        // the two methods in step.
        if (assembler != null)
        {
            final HttpTransaction trans = assembler.getTransaction();
            if (trans != null)
            {
                try
                {
                    // Converted with the platform default charset.
                    return HostHeaderParser.getHost(HttpUrlFieldParser
                            .getValueAsString(
                                    trans.getRequestDataSource().getUrlSource(),
                                    HttpUrlFieldParser.UrlField.HostPort,
                                    assembler)).getBytes();
                }
                catch (OutOfDataError e)
                {
                    Debug.log
                            .out(
                                    "CookieExtractor - unable to resolve hostname used when sending request: "
                                            + request.getFullURL(trans
                                                    .isSecure()),
                                    e);
                }
            }
        }
        
        return request.getHeaders().getHostBytes();
    }
    
    /** {@inheritDoc} */
    public boolean isRequired()
    {
        return false;
    }

    /** {@inheritDoc} */
    public String getVariableName()
    {
        return null;
    }

    /** {@inheritDoc} */
    public boolean requiresContent()
    {
        return false;
    }
}
