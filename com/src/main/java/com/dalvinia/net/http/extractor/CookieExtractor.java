package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/** Simple extractor which copies all {@code Set-Cookie:} entries from the
  * response into the cookie jar.
  */
public class CookieExtractor extends AbstractCookieProcessor implements Serializable {

    @Override
    public void extractCookies(HttpRequest req,HttpResponse rsp,CookieJar jar,DataSourceAssembler dsa) {
        HeaderSet headers=rsp.getHeaders();
        int header_index=headers.findHeaderByID(HeaderID.SET_COOKIE);
        // A response with no Set-Cookie header leaves the jar unchanged.
        if(header_index<0) {
            return;
        }

        // The domain is resolved once and used for every Set-Cookie header.
        byte[] domain_bytes=getDomain(req,dsa);

        byte[] buf=headers.peekBytes();
        do {
            // Header offsets point into the shared header buffer, so no copy is made.
            jar.parseSetCookieHeader(buf,headers.getHeaderValueStart(header_index),headers.getHeaderValueLength(header_index),domain_bytes);
            // Searches after the current index, so each Set-Cookie header is parsed exactly once,
            // in order.
            header_index=headers.findHeaderByID(HeaderID.SET_COOKIE,header_index);
        } while(header_index>=0);
    }

    /** Loads cookies from response.  Updates a cookie jar using the {@code Set-Cookie:} headers in the supplied
      * response.
      * @deprecated better to use the AbstractCookieProcessor style for this
      */
    @Deprecated
    public static void extractCookies(HttpRequest req,HttpResponse rsp,CookieJar jar) {
        HeaderSet headers=rsp.getHeaders();
        int num_headers=headers.getNumberHeaders();
        byte[] buf=headers.peekBytes();
        for(int i=0;i<num_headers;i++) {
            if(headers.getHeaderType(i)==HeaderID.SET_COOKIE) {
                // Uses the request Host header as the default domain instead of the assembler's
                // domain.
                jar.parseSetCookieHeader(buf,headers.getHeaderValueStart(i),headers.getHeaderValueLength(i),req.getHeaders().getHostBytes());
            }
        }
    }

    /** Gets the description string.
      */
    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("CookieExtractor.description",HeaderID.SET_COOKIE);
    }

    /** Gets printable description of this object.
      */
    @Override
    public String toString() {
        return "CookieExtractor";
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext context) {
        return this;
    }

    private static final long serialVersionUID=-3238716224153294336L;
}
