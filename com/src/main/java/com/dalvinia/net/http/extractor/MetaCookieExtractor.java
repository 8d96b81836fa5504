/*
 * Reads cookies that an HTML page sets through META elements inside its HEAD and stores them in a
 * cookie jar. extractCookies walks the META children, picks those whose http-equiv attribute
 * matches Set-Cookie, and decodes HTML entities in their content attribute. It then passes the
 * result to the jar with a domain taken from the request. If the entity decoder cannot be loaded,
 * the raw attribute bytes are passed on instead, and the failure is logged only once for all
 * instances.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;
import com.dalvinia.util.parsing.html.HtmlConstants;

import java.io.IOException;
import java.io.Serializable;

public class MetaCookieExtractor extends AbstractCookieProcessor implements Serializable
{
    public boolean requiresContent()
        {
        return true;
        }

    public void extractCookies(HttpRequest request, HttpResponse response, CookieJar jar
        ,DataSourceAssembler state)
        {
        ByteArrayBuffer content = response.getContent();
        // Without a body, or without a backing array, there is nothing to scan, and the method
        // returns without error.
        if (content == null || content.peekByteArray() == null)
            return;

        // extract meta tags
        Element head = ElementType.HEAD.find(content.peekByteArray(), 0
            ,content.getDataLength());
        // No HEAD element means no cookies; META elements outside HEAD are never searched.
        if (head == null)
            return;
        Element meta = null;
         byte[] domain = null;
        // Passing the previous META element returns the next one, starting from null for the
        // first, until null ends the loop.
        while ((meta = head.getNextChild(meta, ElementType.META)) != null)
            {
            Region http_equiv_attribute = meta.getAttributeValue(HtmlConstants.ELEMENT_ATTRIBUTE_HTTP_EQUIV);
            // META elements without http-equiv cannot set a cookie and are skipped.
            if (http_equiv_attribute == null)
                continue;
            // The attribute value is compared without regard to case.
            if (http_equiv_attribute.contentEqualsIgnoreCase(HtmlConstants.ELEMENT_ATTRIBUTE_VALUE_SET_COOKIE) )
                {
                Region cookie = meta.getAttributeValue(HtmlConstants.ELEMENT_ATTRIBUTE_CONTENT);
                if (cookie == null)
                    continue;
                // The domain is worked out only once a cookie-setting META is found, then reused
                // for every later one in the same call.
                if (domain == null)
                    domain = getDomain(request, state);
                try
                    {
                    // The region holds an offset and a length into the page's byte array, so only
                    // the attribute value is decoded.
                    byte[] decoded = getDecoder().capture(cookie._content
                        , cookie._start, cookie.length());
                    jar.parseSetCookieHeader(decoded, 0, decoded.length
                        , domain);
                    }
                catch (IOException ex)
                    {
                    // The flag is static, so only the first decoder failure in the process is
                    // logged; later failures fall back silently.
                    if (_error_message_enable)
                        {
                        Debug.log.out("MetaCookieExtractor - unable to load HTML entity table"
                                , ex);
                        _error_message_enable = false;
                        }
                    // Without a decoder, the undecoded attribute bytes are parsed directly from
                    // the page buffer.
                    jar.parseSetCookieHeader(cookie._content, cookie._start, cookie.length()
                    , domain);
                    }
                }
            }
        }

    /**
     * Creates the entity decoder on first use under the instance lock and reuses it after that.
     * The field is transient, so it is created again after deserialization.
     */
    private synchronized IVariableDecoder getDecoder()
    throws IOException
        {
        if (_decoder == null)
            {
            _decoder = EntityDecoder.getHtmlEntityDecoder(EntityDecoder.NULL_DECODER);
            }
        return _decoder;
        }

    public CharSequence getDescription()
        {
        return TextFactory.getText("MetaCookieExtractor.description");
        }

    public Actor replaceReferences(DataSourceReplacementContext context)
        {
        // No data source references are held, so there is nothing to replace.
        return this;
        }

    private transient IVariableDecoder _decoder;
    private static boolean _error_message_enable = true;
    private static final long serialVersionUID = 6462286534344829217L;
    }
