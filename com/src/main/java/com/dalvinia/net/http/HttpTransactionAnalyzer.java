package com.dalvinia.net.http;

import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.HttpParsers;
import com.dalvinia.net.mime.MimeDatabase;

import java.io.Closeable;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Heuristic classifier for recorded HTTP transactions; owns a MIME database that close() releases.
 */
public class HttpTransactionAnalyzer implements Closeable
{
    /**
     * A failure to close the MIME database is logged, not rethrown, so close() never throws.
     */
    public @Override void close()
    {
        try
        {
            _mime_db.close();
        }
        catch (IOException e)
        {
            Debug.log.out("HttpTransactionAnalyzer.close() - unable to close MIME table", e);
        }
    }

    /**
     * A resource whose Last-Modified is at least this many milliseconds before the server's Date
     * counts as static; e.g. Date 10:00:05 and Last-Modified 10:00:02 gives 3000 ms, so static.
     */
    private static final long MINIMUM_STATIC_RESOURCE_LAST_MOD_LIFE_MS = 2000L;

    /**
     * Apply heuristics to determine if a transaction is for "static" content
     * (Javascript, CSS or image files).
     */
    public boolean appearsStatic(HttpTransaction txn)
    {
        final HttpResponse response = txn.getResponse();
        if (HttpTypeClassifier.getResponseType(response) != 200)
        {
            // Doesn't appear to be a static file if the HTTP code isn't "OK"
            return false;
        }

        final HeaderSet headers = response.getHeaders();
        int index;
        // An ETag decides the result by itself; Last-Modified and MIME checks are skipped when one
        // is present.
        if ((index = headers.findHeaderByID(HeaderID.ETAG)) >= 0)
        {
            // ETag present? It's static unless the tag is empty
            final String tag = headers.getHeaderValue(index);
            // The pattern matches an optional one-character weak prefix such as W/ followed by
            // zero to two quotes, so W/"" or an empty value counts as no tag.
            return !ETAG_UNDEFINED_VALUE.matcher(tag).matches();
        }

        if ((index = headers.findHeaderByID(HeaderID.LAST_MODIFIED)) >= 0)
        {
            // Resource modification time present? It's probably static - but we first need to
            // verify _when_ it was last modified
            try
            {
                final Date modified_time = HttpParsers.parseDate(headers.getHeaderValue(index));
                final Date server_time;
                // Without a Date header the local clock stands in, so the result depends on how
                // long after the response this runs.
                if ((index = headers.findHeaderByID(HeaderID.DATE)) >= 0)
                {
                    // Server's time header
                    server_time = HttpParsers.parseDate(headers.getHeaderValue(index));
                }
                else
                {
                    // Otherwise we have to assume
                    server_time = new Date();
                }

                // If the resource hasn't changed in a couple of seconds, it's probably static
                return (server_time.getTime() - modified_time.getTime() >= MINIMUM_STATIC_RESOURCE_LAST_MOD_LIFE_MS);
            }
            catch (ParseException e)
            {
                // Unable to parse the date string...
                if (_emit_time_format_errors)
                    Debug.log.out("HttpTransactionAnalyzer.appearsStatic - invalid date format in transaction", e);
                // Only the first parse failure is logged per analyzer; after a failure evaluation
                // falls through to the MIME-type check.
                _emit_time_format_errors = false;
            }
        }

        // If there's no additional cache control info available, use MIME-type information
        final String mime_type = getMimeType(headers);
        if (mime_type == null)
            return false;

        // Extensions for the declared MIME type and its x-less form are merged so that either
        // spelling can match the URL.
        final Set<String> valid_extensions = new HashSet<String>();
        _mime_db.collectExtensions(valid_extensions, mime_type);

        // We also possibly want to search under a MIME type without the 'x' prefix for
        // "special" MIME-type values
        final String sans_x_mime_type = removeMimeXPrefixes(mime_type);
        if (!mime_type.equals(sans_x_mime_type))
            _mime_db.collectExtensions(valid_extensions, sans_x_mime_type);

        // An unknown MIME type yields no extensions, so any 200 response with a Content-Type and
        // no usable cache headers counts as static.
        if (valid_extensions.isEmpty())
        {
            // If there are no valid extensions, assume we'll match anything
            return true;
        }

        // First we check for the file extension in the URL specified in the request line because it's first
        // and simplest...
        boolean success = valid_extensions.contains(getFileExtension(txn.getRequest().getRequestLine().getUrl()));
        // The request URL is tried first; Content-Location is consulted only when the request
        // URL's extension is absent or not in the set.
        if (!success)
        {
            // ... but we should _definitely_ consider the response's Content-Location if one is present
            final int content_location_index = headers.findHeaderByID(HeaderID.CONTENT_LOCATION);
            if (content_location_index >= 0)
            {
                final HttpUrl location_url = new HttpUrl(headers.peekBytes(), headers.getHeaderValueStart(content_location_index),
                                                         headers.getHeaderValueLength(content_location_index));
                success = valid_extensions.contains(getFileExtension(location_url));
            }
        }

        return success;
    }


    /**
     * Returns the Content-Type value without its parameters, or null when the header is absent.
     */
    public String getMimeType(HeaderSet headers)
    {
        final HeaderValueAttributesMap value_map = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
        return (value_map == null) ? null : value_map.getBaseValue();
    }


    private boolean _emit_time_format_errors = true;
    /**
     * Instance field, so every analyzer compiles its own copy.
     */
    private final Pattern ETAG_UNDEFINED_VALUE = Pattern.compile("(?:\\w/)?\"{0,2}");


    public boolean isTextResponseContent(HttpTransaction txn)
    {
        final HeaderSet headers = txn.getResponse().getHeaders();
        String mime_type = getMimeType(headers);
        // When Content-Type is missing, the MIME type is inferred from the request URL's
        // extension; with no extension or no mapping, the content is treated as non-text.
        if (mime_type == null)
        {
            // If no MIME type is explicitly described in the response look for a
            // MIME type that maps to the file extension in the URL (and thus is
            // likely to be compatible)
            final String url_extension = getFileExtension(txn.getRequest().getRequestLine().getUrl());
            if (url_extension == null)
                return false;

            mime_type = _mime_db.getMimeTypeForExtension(url_extension);
            if (mime_type == null)
                return false;
        }

        // This is somewhat rough-and-ready. We're basically going to assume that if the MIME
        // type contains the word "text", "json" or "javascript" then it's text-based, otherwise it's not
        return (mime_type.contains("text") || mime_type.contains("json") || mime_type.contains("javascript"));
    }


    /**
     * Strips an "x-" prefix at the start or right after a slash, case-insensitively; e.g.
     * "application/x-javascript" becomes "application/javascript" and "X-foo/x-bar" becomes
     * "foo/bar".
     */
    public String removeMimeXPrefixes(CharSequence content)
    {
        return X_PREFIX_PATTERN.matcher(content).replaceAll("");
    }

    private final Pattern X_PREFIX_PATTERN = Pattern.compile("(?<=(^|/))x-", Pattern.CASE_INSENSITIVE);


    /**
     * If the specified URL points to a file, returns its extension in lowercase.
     * @return the extension of a valid file, or null.
     */
    private static String getFileExtension(HttpUrl url)
    {
        String extension = url.getLastPathSegment();
        if (extension != null)
        {
            final int index = extension.lastIndexOf('.');
            // Only the text after the last dot is used, so "a.tar.gz" gives "gz"; a trailing dot
            // gives an empty string, not null.
            extension = (index >= 0) ? extension.substring(index + 1).toLowerCase()
                                     : null;
        }
        return extension;
    }


    private final MimeDatabase _mime_db = MimeDatabase.getExtensiveDatabase();
}
