/*
 * Gives indexed, editable access to a URL held as a region of a byte array, without first turning
 * it into a string. Every query runs through getMap, which lazily parses the region with
 * HttpUrlParser into an HttpUrlMap of absolute offsets into the array, and parses again only after
 * dataUpdated has marked the data dirty. Getters cut strings out of the array at those offsets,
 * and a few of them cache their result until the next edit. Setters find the bytes to replace
 * through the map and then call setByteRange, which edits the array itself or, when a parent
 * RequestLine is attached, hands the edit to that parent; either way the map is marked dirty.
 * createUrlField and createPathAndQueryField turn the same offsets into a tree of component, list
 * and name/value fields, each with a URL encoder built in the static block.
 */
package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.parsing.HttpUrlParser;
import com.dalvinia.trainer.playback.datasource2.transforms.UrlSanitizedEncodingTransform;
import com.dalvinia.trainer.playback.fields.ComponentFieldFactory;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.NameValueFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.ParsedComponentFieldData;

/**
 * Mutable: the byte range and every offset taken from it change with each setter, so offsets,
 * segment counts and parameter indices read before an edit must be read again afterwards.
 */
public class HttpUrl
{
    /**
     * Field names under which createUrlField and createPathAndQueryField register the protocol,
     * host/port, path/query, path and query parts of the field tree.
     */
    public final static String COMPONENT_PATH = "PATH";
    public final static String COMPONENT_QUERY = "QUERY";
    public final static String COMPONENT_PROTOCOL = "PROTOCOL";
    public final static String COMPONENT_HOSTPORT = "HOSTPORT";
    public final static String COMPONENT_PATHQUERY = "PATHQUERY";
    /**
     * Constructs a new instance of HttpUrl
     * @param data The array of bytes holding the whole URL
     */
    public HttpUrl(final byte[] data)
    {
        // Covers the whole array, so the URL must fill it; a null array throws
        // NullPointerException when its length is read.
        this.setData(data, 0, data.length);
    }

    public HttpUrl(final byte[] data, final int start, final int length)
    {
        this.setData(data, start, length);
    }

    public HttpUrl(final byte[] data,
                   final int start,
                   final int length,
                   final RequestLine parent_request)
    {
        this.setData(data, start, length);
        // Assigned after setData, so the dataUpdated call inside setData runs with no parent; from
        // here on, every setter sends its byte edits to this request.
        this._parent_request = parent_request;
    }

    public HttpUrl(final String url)
    {
        // String.getBytes uses the platform default charset, so non-ASCII characters become that
        // charset's bytes before parsing.
        this(url.getBytes());
    }

    /**
     * Sets the data to have the URL be the region of the bytes defined by the offset and length
     * @param data The array of bytes from which the URL is a substring
     * @param start The starting index of the logical value in the array
     * @param length The length of the logical value in the array
     */
    public void setData(final byte[] data, final int start, final int length)
    {
        // Only the reference is stored, so changes made to this array from outside also change
        // what the URL reads as; map offsets index this array directly.
        this._data = data;
        this._start = start;
        this._length = length;
        // Dropping the map makes the next getMap allocate a fresh HttpUrlMap instead of parsing
        // into one that callers may still hold.
        this._map = null;
        this.dataUpdated();
    }

    public String getProtocol()
    {
        final HttpUrlMap map = this.getMap();
        // A start of -1 is the map's marker for an absent part; the getters below run the same
        // start-and-length test before they slice.
        if (map._scheme_start == -1 ||
            map._scheme_len < 1)
        {
            return null;
        }

        return new String(this._data, map._scheme_start, map._scheme_len);
    }

    public String getHost()
    {
        // The map is fetched before the cache is checked; because dataUpdated clears _host on each
        // edit made through this object, a cached host reflects the bytes as they stood after the
        // last such edit.
        final HttpUrlMap map = this.getMap();

        // Check for host
        if (this._host != null)
            return this._host;
        else
        if (map._host_start == -1 ||
            map._host_len < 1)
        {
            return null;
        }

        this._host = new String(this._data, map._host_start, map._host_len);

        return this._host;
    }

    public boolean isSecure()
    {
        final HttpUrlMap map = this.getMap();

        // Only the scheme's length is checked: a 4-byte scheme such as "http" counts as not
        // secure, and any other length, such as the 5 bytes of "https", counts as secure; with no
        // scheme the result is false.
        if (map._scheme_start == -1 ||
            map._scheme_len < 1)
        {
            return false;
        }
        else
        if (map._scheme_len == "http".length())
            return false;
        else
            return true;
    }

    public String getPort()
    {
        final HttpUrlMap map = this.getMap();

        if (map._port_start == -1 ||
            map._port_len < 1)
        {
            return null;
        }

        return new String(this._data, map._port_start, map._port_len);
    }

    public String getHostPort()
    {
        final HttpUrlMap map = this.getMap();

        if (map._host_start == -1 ||
            map._host_len < 1)
        {
            return null;
        }

        if (map._port_start == -1 ||
            map._port_len < 1)
        {
            return new String(this._data, map._host_start, map._host_len);
        }

        // The slice assumes the port follows the host after exactly one separator byte, so it runs
        // over host, ':' and port; for "example.com:8080" that is 11 + 1 + 4 = 16 bytes.
        return new String(this._data, map._host_start, 1 + map._host_len + map._port_len);
    }

    public int getPortNumber()
    {
        final HttpUrlMap map = this.getMap();

        // With no explicit port this returns the scheme's default: 443 for HTTPS, 80 otherwise.
        if (map._port_start == -1 ||
            map._port_len < 1)
        {
            // The default port is port 80 for HTTP and 443 for HTTPS
            return HttpConstants.getDefaultPort(this.isSecure());
        }

        try
        {
            // Parses the port digits directly from the array; text the parser rejects with
            // IllegalArgumentException yields -1 instead of an exception, so callers must check
            // for it.
            return ByteArrayUtils.parseIntegerValue(this._data,
                                                    map._port_start,
                                                    map._port_len);
        }
        catch (final IllegalArgumentException x)
        {
            return -1;
        }
    }

    /**
     * Returns the host/port/path/query part of the URL, or the path/query if there is no host
     * @return The host/port/path/query text
     */
    public String getHostPathQuery()
    {
        final HttpUrlMap map = this.getMap();
        // Cached after the first call; dataUpdated clears it when the bytes change.
        if (this._host_path_query != null)
            return this._host_path_query;

        // With a host, the slice runs from the host start to the end of the region, dropping
        // everything before the host: with _start 0, _length 25 and the host at 7, it takes 25 -
        // (7 - 0) = 18 bytes.
        final int start = map._host_start;
        if (start == -1)
        {
            // Use the path/query instead
            this._host_path_query = this.getPathQuery();
        }
        else
        {
            this._host_path_query = new String(this._data,
                                                start,
                                                this._length - (start - this._start) );
        }

        return this._host_path_query;
    }

    /**
     * Returns the path/query part of the URL.  If the path (or, lacking a path, the query)
     * is directly preceded by a '/', that '/' is included.
     *
     * @return The path/query text, or null if the URL has neither a path nor a query
     */
    public String getPathQuery()
    {
        final HttpUrlMap map = this.getMap();
        if (this._path_query != null)
            return this._path_query;

        // Falls back to the query start when there is no path and returns null only when both are
        // absent; the result always runs to the end of the region.
        int start = map._path_start;
        if (start == -1)
        {
            start = map._query_start;
            if (start == -1)
                return null;
        }

        // Stepping back one byte takes in a '/' that sits just before the recorded start: with the
        // path recorded at 11, '/' at 10, _start 0 and _length 30, the string starts at 10 and is
        // 30 - 10 = 20 bytes long.
        if (start > 0 && this._data[start - 1] == '/')
        {
            // Reset it so that the path begins with '/'
            --start;
        }

        this._path_query = new String(this._data,
                                      start,
                                      this._length - (start - this._start) );
        return this._path_query;
    }

    public String getPath()
    {
        final HttpUrlMap map = this.getMap();
        if (this._path != null)
            return this._path;

        // Check for it
        if (map._path_start == -1)
            return null;

        // Start and length move together so the extra '/' falls inside the slice: "a/b" recorded
        // at 11 with length 3 and '/' at 10 becomes offset 10, length 4, giving "/a/b".
        int start = map._path_start;
        int len = map._path_len;

        if (start > 0 && this._data[start - 1] == '/')
        {
            // Reset it so that the path begins with '/'
            --start;
            ++len;
        }
        this._path = new String(this._data, start, len);
        return this._path;
    }

    public void setPath(final String path)
    {
        // The parent is told before the map is read, and the other setters below follow the same
        // order.
        if (_parent_request != null)
            this._parent_request.updateUrl(this);

        final HttpUrlMap map = this.getMap();
        // Because the preceding '/' is part of the replaced range, the new path must bring its own
        // leading '/': replacing "/a/b" with "x" leaves no slash before "x".
        int start = map._path_start;
        int len = map._path_len;
        // A URL with no path has no query either, so the new path goes at its end
        if (start == -1)
        {
            start = this._start + this._length;
            len = 0;
        }
        else
        if (start > 0 && this._data[start - 1] == '/')
        {
            // Replace the '/' too, as getPath returns the path with it
            --start;
            ++len;
        }
        // Update the path
        this.setByteRange(start,
                          len,
                          path.getBytes());
    }

    public int getNumberPathSegments()
    {
        return this.getMap().getNumberPathSegments();
    }

    public String getPathSegment(final int segment)
    {
        final HttpUrlMap map = this.getMap();
        if (map._path_start == -1 ||
            map._path_len < 1)
        {
            return null;
        }

        // Segments are counted from 0; an index past the array, or one whose slot holds -1, throws
        // IllegalArgumentException, while a negative index reaches the array access and throws
        // ArrayIndexOutOfBoundsException.
        if (segment >= map._path_seg_start.length ||
            map._path_seg_start[segment] == -1)
        {
            throw new IllegalArgumentException("There is no " +
                                               segment +
                                               "th path segment.  Use " +
                                               "getNumberPathSegments() as upper limit");
        }

        // Segment offsets are absolute indices into the array, like every other map offset.
        return new String(this._data,
                          map._path_seg_start[segment],
                          map._path_seg_len[segment]);
    }

    public String getLastPathSegment()
    {
        // With no segments the count is 0, so the index becomes -1 and null is returned before
        // getPathSegment can throw.
        final int path_segments = this.getMap().getNumberPathSegments() - 1;
        if (path_segments < 0)
            return null;
        else
            return this.getPathSegment(path_segments);
    }

    public int getPathSegmentStart(final int segment)
    {
        final HttpUrlMap map = this.getMap();
        // Unlike getPathSegment, an index at or past the count gives 0 rather than an exception;
        // since 0 is also a valid array index, bound the index with getNumberPathSegments first.
        if (segment >= map.getNumberPathSegments())
            return 0;
        else
            return map._path_seg_start[segment];
    }

    public int getPathSegmentLength(final int segment)
    {
        final HttpUrlMap map = this.getMap();
        if (segment >= map.getNumberPathSegments())
            return 0;
        else
            return map._path_seg_len[segment];
    }

    public void setPathSegment(final int segment, final String new_segment)
    {
        if (_parent_request != null)
            this._parent_request.updateUrl(this);
        
        final HttpUrlMap map = this.getMap();
        // Replaces only the bytes of that one segment, so the separators and the other segments
        // stay where they are; the index checks match those in getPathSegment.
        if (segment >= map._path_seg_start.length ||
            map._path_seg_start[segment] == -1)    // there is no such segment
        {
            throw new IllegalArgumentException("There is no " +
                                               segment +
                                               "th path segment.  Use " +
                                               "getNumberPathSegments() as upper limit");
        }

        this.setByteRange(map._path_seg_start[segment],
                          map._path_seg_len[segment],
                          new_segment.getBytes());
    }

    public String getQuery()
    {
        final HttpUrlMap map = this.getMap();
        // Unlike the cached getters, this cuts a new string on every call; toString writes the '?'
        // before it.
        if (map._query_start == -1 ||
            map._query_len < 1)
        {
            return null;
        }

        return new String(this._data,
                          map._query_start,
                          map._query_len);
    }

    public int getNumberQueryParameters()
    {
        return this.getMap().getNumberQueryParameters();
    }

    public String getQueryParameter(final int param_number)
    {
        final HttpUrlMap map = getMap();
        if (map._query_start == -1 ||
            map._query_len < 1)
        {
            return null;
        }
        
        // Returns the whole parameter text, with name, '=' and value together, as recorded in the
        // map.
        if (param_number >= map._query_param_start.length ||
            map._query_param_start[param_number] == -1)    // there is no such parameter
        {
            throw new IllegalArgumentException("There is no " +
                                               param_number +
                                               "th query parameter.  Use " +
                                               "getNumberQueryParameterss() as upper limit");
        }

        return new String(this._data,
                          map._query_param_start[param_number],
                          map._query_param_len[param_number]);
    }

    public String getQueryParameterName(final int param_number)
    {
        final HttpUrlMap map = getMap();
        if (map._query_start == -1 ||
            map._query_len < 1)
        {
            return null;
        }

        if (param_number >= map._query_param_start.length ||
            map._query_param_start[param_number] == -1)    // there is no such parameter
        {
            throw new IllegalArgumentException("There is no " +
                                               param_number +
                                               "th query parameter.  Use " +
                                               "getNumberQueryParameterss() as upper limit");
        }

        // A name length of -1 marks a parameter with no '=', and then the whole parameter counts
        // as its name: "flag" gives "flag".
        int len = map._query_param_name_len[param_number];
        if (len == -1)
            len = map._query_param_len[param_number];

        return new String(this._data,
                          map._query_param_start[param_number],
                          len);
    }

    public String getQueryParameterValue(final int param_number)
    {
        final HttpUrlMap map = getMap();
        if (map._query_start == -1 ||
            map._query_len < 1)
        {
            return null;
        }

        if (param_number >= map._query_param_start.length ||
            map._query_param_start[param_number] == -1)    // there is no such parameter
        {
            throw new IllegalArgumentException("There is no " +
                                               param_number +
                                               "th query parameter value.  Use " +
                                               "getNumberQueryParameters() as upper limit");
        }

        // A parameter with no '=' has no value start and yields null, which lets
        // findQueryParameterValue pass over it.
        if (map._query_param_value_start[param_number] == -1)
            return null;
        else
        {
            // The value runs to the end of the parameter: for "a=bc" at 20 with length 4 and value
            // start 22, the length is 4 - (22 - 20) = 2, giving "bc".
            return new String(this._data,
                              map._query_param_value_start[param_number],
                              (map._query_param_len[param_number] -
                               (map._query_param_value_start[param_number] -
                                map._query_param_start[param_number])));
        }
    }

    public byte[] getQueryParameterValue(final byte[] name)
    {
        // Returns null when no name matches; through the start/length helpers, a parameter with no
        // '=' gives its whole text rather than null.
        final int param_number = findQueryParameter(name);
        if (param_number == -1)
            return null;

        final int start = getQueryParameterValueStart(param_number);
        final int length = getQueryParameterValueLength(param_number);

        return ByteArrayUtils.copy(_data, start, length);
    }

    public int findQueryParameter(final byte[] name)
    {
        final HttpUrlMap map = getMap();
        final int params = map.getNumberQueryParameters();
        for (int idx = 0; idx < params; ++idx)
        {
            // Compares raw bytes against the stored name length without decoding, so a
            // percent-encoded name must be passed in encoded form; the first match wins.
            if (ByteArrayUtils.equalsSubarray(_data,
                                              map._query_param_start[idx],
                                              map._query_param_name_len[idx],
                                              name))
            {
                return idx;
            }
        }

        return -1;
    }

    public void setQueryParameterValue(final int param_number,
                                       final String value)
    {
        if (_parent_request != null)
            this._parent_request.updateUrl(this);

        final HttpUrlMap map = getMap();
        if (param_number >= map._query_param_start.length ||
            map._query_param_start[param_number] == -1)    // there is no such parameter
        {
            throw new IllegalArgumentException("There is no " +
                                               param_number +
                                               "th query parameter.  Use " +
                                               "getNumberQueryParameters() as upper limit");
        }

        // The replaced length is the parameter minus its name and '=': for "a=bc" that is 4 - (1 +
        // 1) = 2, so only "bc" is replaced.
        this.setByteRange(map._query_param_value_start[param_number],
                          (map._query_param_len[param_number] -
                              (map._query_param_name_len[param_number] + 1)   // the '='
                          ),
                          value.getBytes());
    }

    public void setQueryParameterName(final int param_number,
                                      final String name)
    {
        if (_parent_request != null)
            this._parent_request.updateUrl(this);
        
        final HttpUrlMap map = getMap();
        if (param_number >= map._query_param_start.length ||
            map._query_param_start[param_number] == -1)    // there is no such parameter
        {
            throw new IllegalArgumentException("There is no " +
                                               param_number +
                                               "th query parameter.  Use " +
                                               "getNumberQueryParameters() as upper limit");
        }

        // The length comes from getQueryParameterNameLength, so for a parameter with no '=' the
        // whole parameter is replaced.
        this.setByteRange(map._query_param_start[param_number],
                          this.getQueryParameterNameLength(param_number),
                          name.getBytes());
    }

    public void setByteRange(final int start, final int length, final byte[] new_data)
    {
        // With no parent, the array is rebuilt with the new bytes and _length grows or shrinks by
        // the difference, so replacing 3 bytes with 5 adds 2; start is an absolute index into
        // _data, as map offsets are.
        if (_parent_request == null)    // I am the master
        {
            this._data = ByteArrayUtils.replace(this._data,
                                                start,
                                                length,
                                                new_data);
            this._length += new_data.length - length;
        }
        else
            _parent_request.updateBytes(start, length, new_data);

        // Runs in both branches, so the next getMap parses whatever the array now holds and the
        // cached strings are dropped.
        this.dataUpdated();
    }

    public int getQueryParameterStart(final int idx)
    {
        // Like the path segment helpers, the index helpers from here on return 0 or false for an
        // index at or past the parameter count instead of throwing.
        final HttpUrlMap map = getMap();
        if (idx >= map.getNumberQueryParameters())
            return 0;
        else
            return map._query_param_start[idx];
    }

    public int getQueryParameterLength(final int idx)
    {
        final HttpUrlMap map = getMap();
        if (idx >= map.getNumberQueryParameters())
            return 0;
        else
            return map._query_param_len[idx];
    }

    public boolean isQueryParameterNameValuePair(final int idx)
    {
        final HttpUrlMap map = getMap();
        if (idx >= map.getNumberQueryParameters())
            return false;
        else
            return map.isQueryParameterNameValuePair(idx);
    }

    public int getQueryParameterNameLength(final int idx)
    {
        final HttpUrlMap map = getMap();
        if (idx >= map.getNumberQueryParameters())
            return 0;
        else
        if (map._query_param_name_len[idx] == -1)
            return map._query_param_len[idx];
        else
            return map._query_param_name_len[idx];
    }

    public int getQueryParameterValueStart(final int idx)
    {
        // For a parameter with no '=', the whole parameter stands as the value: the start is the
        // parameter start, and getQueryParameterValueLength returns the full parameter length.
        final HttpUrlMap map = getMap();
        if (idx >= map.getNumberQueryParameters())
            return 0;
        else
        if (map._query_param_value_start[idx] == -1)
            return map._query_param_start[idx];
        else
            return map._query_param_value_start[idx];
    } 

    public int getQueryParameterValueLength(final int idx)
    {
        final HttpUrlMap map = getMap();
        if (idx >= map.getNumberQueryParameters())
            return 0;
        else
        if (map._query_param_value_start[idx] == -1)
            return map._query_param_len[idx];
        else
            return (map._query_param_len[idx] -
                    (map._query_param_value_start[idx] -
                        map._query_param_start[idx]));
    }

    protected void dataUpdated()
    {
        // Only these four strings are cached; protocol, port and query are cut fresh on each call
        // and need no clearing.
        this._dirty = true;
        this._host = null;
        this._host_path_query = null;
        this._path_query = null;
        this._path = null;
    }

    public HttpUrlMap getMap()
    {
        // Checked once without the lock and again inside it, so a thread that waited on the lock
        // finds the map already parsed and skips the work; _map and _dirty are volatile so that
        // the first check sees other threads' writes.
        if (this._map == null ||
            this._dirty)
        {
            synchronized (HttpUrl.this)
            {
                try
                {
                    if (this._map == null)
                    {
                        this._dirty = true;
                        // A new map starts dirty so that the next step fills it.
                        this._map = new HttpUrlMap();
                    }

                    if (this._dirty)
                    {
                        // The same HttpUrlMap is refilled at each parse, so a map a caller got
                        // earlier changes under it after an edit.
                        HttpUrlParser.parseUrl(this._data,
                                               this._start,
                                               this._length,
                                               this._map);
                        // Cleared only after a successful parse; if the parser throws, the flag
                        // stays set and the next call tries again.
                        this._dirty = false;
                    }
                }
                catch (final RuntimeException x)
                {
                    // Logs the URL text with the error, then rethrows so callers still see the
                    // failure.
                    Debug.log.out("HttpUrlMap - error creating map for URL " +
                                  new String(this._data, this._start, this._length) +
                                  ": " + x,
                                  x);
                    throw x;
                }
            }
        }

        return this._map;
    }

    public String toString()
    {
        final StringBuilder builder = new StringBuilder();

        final String protocol = getProtocol();
        if (protocol != null)
        {
            builder.append(protocol);
            builder.append(':');
        }

        final String host = getHost();
        if (host != null)
        {
            builder.append('/');
            builder.append('/');
            builder.append(host);
        }

        final String port = getPort();
        if (port != null)
        {
            builder.append(':');
            builder.append(port);
        }

        final String path = getPath();
        // A '/' is added whenever the path is missing or does not start with one, so the output
        // always has a path of at least "/".
        if (path == null || !path.startsWith("/"))
            builder.append('/');
        if (path != null)
            builder.append(path);

        final String query = getQuery();
        if (query != null)
        {
            builder.append('?');
            builder.append(query);
        }

        return builder.toString();
    }

    public int findQueryParameter(final String name)
    {
        // Compares the raw name string of each parameter in order and returns the first matching
        // index, or -1.
        final int params = this.getNumberQueryParameters();
        for (int idx = 0; idx < params; ++idx)
        {
            if (name.equals(getQueryParameterName(idx)))
                return idx;
        }

        return -1;
    }

    public int findQueryParameterValue(final String value)
    {
        final int params = this.getNumberQueryParameters();
        for (int idx = 0; idx < params; ++idx)
        {
            // A parameter without '=' has a null value, and value.equals(null) is false, so such
            // parameters never match; a null argument throws NullPointerException once there is a
            // parameter to compare.
            if (value.equals(getQueryParameterValue(idx)))
                return idx;
        }

        return -1;
    }

    public ParsedComponentFieldData<ParsedBinaryFieldData> createUrlField()
    {
        final HttpUrlMap map = this.getMap();
        // This factory spans the whole URL, and the offsets passed to it are relative to _start,
        // hence the subtractions below.
        final ComponentFieldFactory factory = new ComponentFieldFactory(_data, _start, _length, true);
        factory.setLeafEncoding(URL_SCHEME_ENCODER);

        int path_hostport_end;
        final int host_start = map.getHostStart();
        if (map._scheme_start < 0 || map._scheme_len < 0)
            factory.addField(COMPONENT_PROTOCOL, null);
        else
        {
            int protocol_len = map._scheme_len;
            if (host_start > map._scheme_start + map._scheme_len)
                protocol_len = host_start - map._scheme_start;

            factory.addField(COMPONENT_PROTOCOL,
                             map._scheme_start - _start,
                             protocol_len);
        }

        factory.setLeafEncoding(URI_REGION_HOSTPORT); // protect the host/port from being encoded.
        if (host_start < 0)
        {
            factory.addField(COMPONENT_HOSTPORT, null);
            // With no host, the path/query component starts at _start and spans the whole URL.
            path_hostport_end = _start;
        }
        else
        {
            path_hostport_end = map.getHostPortEnd();

            factory.addField(COMPONENT_HOSTPORT,
                             host_start - _start,
                             path_hostport_end - host_start);
        }
        // The path/query component runs from the host/port end to the end of the region, and the
        // private builder fills it with offsets relative to that start.
        final ComponentFieldFactory component_factory = factory.startComponentField(
                                                                    COMPONENT_PATHQUERY,
                                                                    path_hostport_end - _start,
                                                                    (_start + _length) - path_hostport_end,
                                                                    true);
        createPathAndQueryField(component_factory);

        // Set only after the nested component has been filled, just before the top-level field is
        // created.
        factory.setNodeEncoding(WHOLE_URL_ENCODER); // encode the URL as a whole
        return (ParsedComponentFieldData<ParsedBinaryFieldData>) factory.createField();
    }

    public ParsedComponentFieldData<ParsedBinaryFieldData> createPathAndQueryField()
    {
        // Builds the path/query tree on its own, with a factory whose region starts at the
        // host/port end, so the private builder's relative offsets match it just as they do inside
        // createUrlField.
        final HttpUrlMap map = this.getMap();
        int path_hostport_end;
        final int host_start = map.getHostStart();
        if (host_start < 0)
            path_hostport_end = _start;
        else
            path_hostport_end = map.getHostPortEnd();

        final ComponentFieldFactory component_factory = new ComponentFieldFactory(
                _data, path_hostport_end,
                (_start + _length) - path_hostport_end, true);

        return createPathAndQueryField(component_factory);
    }

    private ParsedComponentFieldData<ParsedBinaryFieldData> createPathAndQueryField(final ComponentFieldFactory factory)
    {
        final HttpUrlMap map = this.getMap();

        // Computed here by the same rule both callers use, so offsets are relative to the start of
        // the path/query region the caller's factory covers.
        int path_hostport_end;
        final int host_start = map.getHostStart();
        if (host_start < 0)
            path_hostport_end = _start;
        else
            path_hostport_end = map.getHostPortEnd();

        factory.setNodeEncoding(URL_PATH_ENCODER); // keep the '/' separators
        factory.setLeafEncoding(URLEncoder.PATH_SEGMENT_ENCODER);
        if (map._path_start < 0)
            factory.addField(COMPONENT_PATH, null);
        else
        {
            /**** if it starts with a slash we need to shift the start to include the slash ****/
            int length = map._path_len;
            int path_start = map._path_start;
            // For example, with the path/query region starting at 10, '/' at 10 and "a/bc"
            // recorded at 11 with length 4, the list covers offset 0, length 5, and segments at 11
            // and 13 then sit at 1 and 3 within it.
            if (path_start > 0 && this._data[path_start - 1] == '/')
            {
                ++length;
                --path_start;
            }
            
            final ListFieldFactory list_factory = factory.startList(COMPONENT_PATH,
                                                                path_start - path_hostport_end,
                                                                length);
            list_factory.addType(FieldType.UrlPathSegment);

            final int path_segments = map.getNumberPathSegments();
            for (int path_segment_idx = 0; path_segment_idx < path_segments; ++path_segment_idx)
            {
                list_factory.addField(map._path_seg_start[path_segment_idx] - path_start,
                                 map._path_seg_len[path_segment_idx]);
            }
            list_factory.createField();
        }

        if (map._query_start < 0)
            factory.addField(COMPONENT_QUERY, null);
        else
        {
            factory.setLeafEncoding(URLEncoder.URI_QUERY_PARAMETER_COMPONENT);
            factory.setNodeEncoding(URL_QUERY_NVP_ENCODER); // keep the name=value separator

            final ListFieldFactory list_factory =
                    factory.startList(COMPONENT_QUERY,
                                      map._query_start - path_hostport_end,
                                      map._query_len);
            list_factory.addType(FieldType.QueryParameter);

            final int query_params = map.getNumberQueryParameters();
            for (int idx = 0; idx < query_params; ++idx)
            {
                // Parameter offsets are taken relative to the query start, since the parameters
                // sit inside the query list.
                final int param_start = map._query_param_start[idx];

                // Name/value pairs get their own field, other parameters are plain fields
                final int relative_start = param_start - map._query_start;
                final int field_len = map._query_param_len[idx];

                if (map.isQueryParameterNameValuePair(idx))
                {
                    final NameValueFieldFactory nmvalue_factory =
                            list_factory.startNameValuePair(relative_start, field_len);
                    nmvalue_factory.addType(FieldType.QueryParameter);

                    // Name
                    nmvalue_factory.setName(0, map._query_param_name_len[idx]);

                    // Value
                    final int value_start = map._query_param_value_start[idx];
                    // Name and value offsets are relative to the parameter start: for "a=bc" at 20
                    // with length 4 and value start 22, the name is (0, 1) and the value is (2, 4
                    // + 20 - 22 = 2).
                    nmvalue_factory.setValue(value_start - param_start,
                                             (field_len + param_start) - value_start);

                    nmvalue_factory.createField();
                }
                else
                {
                    // A parameter with no '=' becomes a plain leaf of the list.
                    list_factory.addField(relative_start, field_len);
                }
            }

            // Switched only after all parameters are added, right before the query list is closed,
            // so the name/value encoder stays set while the pairs are built.
            factory.setNodeEncoding(URL_QUERY_ENCODER); // keep the '&' separators
            list_factory.createField();
        }

        factory.setNodeEncoding(URL_PATHQUERY_ENCODER); // encode the path/query as a whole
        return (ParsedComponentFieldData<ParsedBinaryFieldData>) factory.createField();
    }

    /**
     * Each URLEncoder here has a UrlSanitizedEncodingTransform that wraps it; the bare encoders
     * are kept so that later ones can be built from them.
     */
    private static final URLEncoder PATH_ENCODER;
    private static final UrlSanitizedEncodingTransform URL_PATH_ENCODER;

    private static final URLEncoder QUERYPARAM_ENCODER;
    private static final UrlSanitizedEncodingTransform URL_QUERY_NVP_ENCODER;   // with '=' exclusion

    private static final URLEncoder QUERY_ENCODER;
    private static final UrlSanitizedEncodingTransform URL_QUERY_ENCODER;

    private static final URLEncoder PATHQUERY_ENCODER;
    private static final UrlSanitizedEncodingTransform URL_PATHQUERY_ENCODER;

    private static final UrlSanitizedEncodingTransform URL_SCHEME_ENCODER;
    static
    {
        // Path uses the path segment encoder except that the '/' should not be encoded
        PATH_ENCODER = URLEncoder.PATH_SEGMENT_ENCODER.disablePercentEncoding(
                                    new byte[]{'/'});
        URL_PATH_ENCODER = new UrlSanitizedEncodingTransform(PATH_ENCODER);

        // Query parameters use the URI query component encoder except that the '=' should not be encoded
        QUERYPARAM_ENCODER = URLEncoder.URI_QUERY_PARAMETER_COMPONENT.disablePercentEncoding(
                                    new byte[]{'='});
        URL_QUERY_NVP_ENCODER = new UrlSanitizedEncodingTransform(QUERYPARAM_ENCODER);

        // Query uses the query parameter encoder except that the '&' should not be encoded
        QUERY_ENCODER = QUERYPARAM_ENCODER.disablePercentEncoding(
                                    new byte[]{'&'});
        // QUERY_ENCODER is built from QUERYPARAM_ENCODER, so it leaves '=' unencoded as well as
        // '&'.
        URL_QUERY_ENCODER = new UrlSanitizedEncodingTransform(QUERY_ENCODER);

        // The path and query together is the path encoder with the query encoder exceptions and
        //    plus reserving the '?'
        PATHQUERY_ENCODER = PATH_ENCODER.withExclusionsFrom(QUERY_ENCODER).
                                                    disablePercentEncoding(new byte[]{'?'});
        URL_PATHQUERY_ENCODER = new UrlSanitizedEncodingTransform(PATHQUERY_ENCODER);

        // The scheme uses the path segment encoder
        URL_SCHEME_ENCODER = new UrlSanitizedEncodingTransform(URLEncoder.PATH_SEGMENT_ENCODER);

        // The host/port uses the query parameter encoder except that '[', ']', ':' and '@' should not be encoded
        URI_REGION_HOSTPORT = URLEncoder.URI_QUERY_PARAMETER_COMPONENT.disablePercentEncoding("[]:@");
    }

    /**
     * Assigned in the static block above, which Java permits for a plain assignment to a
     * later-declared field; because static initializers run in textual order, WHOLE_URL_ENCODER
     * must stay below that block to find this field and PATHQUERY_ENCODER set.
     */
    private static final URLEncoder URI_REGION_HOSTPORT;

    // The URL as a whole uses the path/query encoder plus the host/port exclusions
    public static final UrlSanitizedEncodingTransform WHOLE_URL_ENCODER =
                        new UrlSanitizedEncodingTransform( PATHQUERY_ENCODER.withExclusionsFrom(URI_REGION_HOSTPORT) );

    /**
     * Compares this HttpUrl to the specified object.  The result is true
     * if and only if the argument is not null and is an HttpUrl object that represents the
     * same sequence of characters(bytes) as this object.
     *
     * @param o The object to compare this HttpUrl against.
     * @return This method returns true if the given object represents an HttpUrl equivalent
     * to this HttpUrl, false otherwise.
     */
    public boolean equals(final Object o)
    {
        // null fails the instanceof test; only the bytes inside each region are compared, so
        // objects over different arrays, offsets or parent requests are equal when their text
        // matches.
        if (!(o instanceof HttpUrl))
            return false;

        final HttpUrl url = (HttpUrl)o;
        return ByteArrayUtils.equals(this._data, this._start, this._length,
                                     url._data, url._start, url._length);
    }

    /**
     * Returns a hash code for this HttpUrl object.
     * Note:  This is a bad hash function.  Do not use this implementation.
     * @return A hash code value for this HttpUrl object.
     */
    public int hashCode()
    {
        Debug.log.out("Bad hash code implementation.",
                      new UnsupportedOperationException());
        return super.hashCode(); 
    }

    /**
     * Volatile so that the lock-free check in getMap sees writes made by other threads; like the
     * string caches, it is transient and rebuilt from the bytes.
     */
    private transient volatile HttpUrlMap _map;    // for the parsed URL information
    private transient volatile boolean _dirty = false;

    /**
     * Filled on first use by their getters and cleared by dataUpdated.
     */
    private transient String _host = null;
    private transient String _host_path_query = null;
    private transient String _path_query = null;
    private transient String _path = null;

    /**
     * When set, edits go to this request through updateBytes instead of changing _data here.
     */
    private RequestLine _parent_request;

    /**
     * The URL is the _length bytes starting at _start; map offsets index _data directly, not
     * relative to _start.
     */
    private byte[] _data;
    private int _start;
    private int _length;
}
