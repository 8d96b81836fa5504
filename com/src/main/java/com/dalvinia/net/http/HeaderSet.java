package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.HeaderParser;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A <CODE>HeaderSet</CODE> stores a set of HTTP headers as raw bytes.  All headers
 * and the terminating line sequence are stored.  Multiple headers that specify
 * the same <CODE>HeaderID</CODE> are allowed.
 */

public final class HeaderSet implements Serializable, Cloneable {

    /**
     * Create an empty <CODE>HeaderSet</CODE>.
     */
    public HeaderSet() {
        setBytes(null);
    }

    /**
     * Convenience method that writes an array of <CODE>Header</CODE> objects
     * as "name: value" lines and wraps them in a <CODE>HeaderSet</CODE>.
     *
     * @param headers Contains the <CODE>Header</CODE> array of HTTP headers
     *   to be wrapped.
     *
     * @see Header
     */
    public HeaderSet( Header[] headers ) {
        // Each header becomes "name: value" plus CRLF, and one more CRLF closes the block, so an
        // empty array gives just "\r\n".
        StringBuffer buffer = new StringBuffer( 500 );
        for ( int ii=0; ii < headers.length; ii++ ) {
            Header header = headers[ ii ];
            buffer.append( header.getName() ).append( ':' ).append( ' ' ).append( header.getValue() ).append( "\r\n" );
        }
        buffer.append( "\r\n" );
        // getBytes() with no argument uses the platform default charset, so non-ASCII names or
        // values depend on the running JVM.
        setBytes( buffer.toString().getBytes() );
    }

    public HeaderSet( String[] headers ) {
        StringBuffer buffer = new StringBuffer( 500 );
        for ( int ii=0; ii < headers.length; ii++ ) {
            // Each string is written unchanged as a whole header line; the caller supplies the
            // "name: value" form.
            buffer.append( headers[ ii ] ).append( "\r\n" );
        }
        buffer.append( "\r\n" );
        setBytes( buffer.toString().getBytes() );
    }
    /**
     * Converts bytes to a <CODE>HeaderSet</CODE>.  Any text sequence can be
     * encoded as a <CODE>HeaderSet</CODE>, but only a byte sequence that results
     * from converting a string with valid headers will be useful.
     */
    public HeaderSet( byte [] bytes ) {
        setBytes( bytes );
    }

    /**
     * Create a new HeaderSet with the given byte array.
     */
    public HeaderSet( byte[] buffer, int length ) {
        setBytes( buffer, length );
    }

    /**
     * Removes all headers.
     */
    public void clear() {
        _data.clear();
        dataUpdated();
    }

    /**
     * Indicates if this <CODE>HeaderSet</CODE> is empty after a call to <CODE>clear</CODE>.
     */
    public boolean isCleared() {
        // _data is set by every constructor, so null here is only reachable for an instance built
        // without one of them.
        if ( _data != null ) {
            return _data.getDataLength() == 0;
        } else {
            return true;
        }
    }

    /**
     * Returns the number of headers.
     */
    public int getNumberHeaders() {
        return getMap().getNumberHeaders();
    }

    public String getHeaderName( int index ) {
        if ( _data == null ) {
            return null;
        }
        HeaderSetMap map = getMap();
        // Offsets from the parsed map index into the shared backing array, which stays valid only
        // until the bytes change again.
        return new String( _data.peekByteArray(), map.getHeaderNameIndex( index ), map.getHeaderNameLength( index ) );
    }

    /**
     * Returns the header value at the indicated index.
     */
    public String getHeaderValue( int index ) {
        if ( _data == null ) {
            return null;
        }
        HeaderSetMap map = getMap();
        return new String( _data.peekByteArray(), map.getHeaderValueIndex( index ), map.getHeaderValueLength( index ) );
    }

    public String getHeader( int index ) {
        if ( _data == null ) {
            return null;
        }
        HeaderSetMap map = getMap();
        return new String( _data.peekByteArray(), map.getHeaderStartIndex( index ), map.getHeaderLength( index ) );
    }

    public HeaderValueAttributesMap getHeaderValueMap( HeaderID id ) {
        if ( _data == null ) {
            return null;
        }

        int index = findHeaderByID( id );
        if ( index < 0 ) {
            return null;
        }
        return getHeaderValueMap( index );
    }

    public HeaderValueAttributesMap getHeaderValueMap( int header_index ) {
        HeaderSetMap map = getMap();
        // The attributes map is built over the live backing array rather than a copy, so later
        // edits to this set can change what it sees.
        return new HeaderValueAttributesMap( _data.peekByteArray(), map.getHeaderValueIndex( header_index ), map.getHeaderValueLength( header_index ) );
    }

    public int getHeaderValueStart( int index ) {
        if ( _data == null ) {
            return -1;
        }
        return getMap().getHeaderValueIndex( index );
    }

    public int getHeaderValueLength( int index ) {
        if ( _data == null ) {
            return -1;
        }
        return getMap().getHeaderValueLength( index );
    }

    /**
     * Returns a type associated with the <CODE>String</CODE> representation of
     * the current header.
     *
     * @param
     *    index Header index.
     *
     * @return The ID type of a specific header.
     */
    public HeaderID getHeaderType( int index ) {
        if ( _data == null ) {
            // With no data every header reads as CUSTOM instead of throwing.
            return HeaderID.CUSTOM;
        }
        return getMap().getHeaderID( index );
    }

    public String getHeaderValueByID( HeaderID id ) {
        // Same as getFirstHeaderValueByID; later duplicates are ignored.
        return getFirstHeaderValueByID( id );
    }

    public String getFirstHeaderValueByID( HeaderID id ) {
        if ( _data == null ) {
            return null;
        }
        int index = findHeaderByID( id );
        if ( index == -1 ) {
            return null;
        }

        return getHeaderValue( index );
    }

    /**
     * Joins every value carrying this ID with a comma in header order; for example two Accept
     * values "a" and "b" give "a,b".
     */
    public String getCanonicalHeaderValueByID( HeaderID id ) {
        if ( _data == null ) {
            return null;
        }
        
        int index = findHeaderByID( id );
        if ( index < 0 ) {
            return null;
        }
        
        String value = getHeaderValue( index );
        int next_index = findHeaderByID( id, index );
        if ( next_index < 0 ) {
            return value;
        }
        
        // The capacity is a sizing guess from the first two values only; the builder grows as
        // needed for more.
        StringBuilder builder = new StringBuilder( ( value.length() + 1 + getHeaderValueLength( next_index ) ) * 2 );
        builder.append( value );
        do {
            builder.append( ',' );
            builder.append( getHeaderValue( next_index ) );
            next_index = findHeaderByID( id, next_index );
        } while ( next_index >= 0 );
        
        return builder.toString();
    }
    
    /**
     * Search for the first header that matches the given header ID.
     */
    public int findHeaderByID( HeaderID id ) {
        if ( _data == null ) {
            return -1;
        }

        HeaderSetMap map = getMap();

        int num_headers = map.getNumberHeaders();
        for  ( int ii=0; ii < num_headers; ii++ ) {
            HeaderID header_id = map.getHeaderID( ii );
            if ( header_id.equals( id ) ) {
                return ii;
            }
        }

        return -1;
    }

    /**
     * Search beyond the given index for another entry that matches the give
     * header id.
     *
     * @param  id    Header ID.
     * @param  index Index to start search after.
     *
     * @return Index of matching header entry; -1 otherwise.
     */
    public int findHeaderByID( HeaderID id, int index ) {
        if ( _data == null ) {
            return -1;
        }

        HeaderSetMap map = getMap();

        int num_headers = map.getNumberHeaders();
        // The search starts after the given index, so passing the last match steps on to the next
        // duplicate.
        for ( int ii=(index + 1); ii < num_headers; ii++ ) {
            HeaderID idtag = map.getHeaderID( ii );
            if ( idtag.equals( id ) ) {
                return ii;
            }
        }

        return -1;
    }

    /**
     * Returns the header set stored internally as an array of headers.
     *
     * @return Returns an array of HTTP headers.
     * @see Header
     */
    public Header[] getHeaders() {
        Header[] headers = new Header[ getNumberHeaders() ];
        copyHeaders( headers );
        return headers;
    }

    /**
     * Returns a <CODE>String</CODE> version of the array as an array storing
     * all of the headers.
     */
    public String[] getHeaderStrings() {
        Header[] headers = getHeaders();
        String[] headerStrings = new String[headers.length];
        for ( int ii=0; ii < headers.length; ii++ ) {
            headerStrings[ ii ] = headers[ ii ].toString();
        }
        return headerStrings;
    }

    /**
     * Populates an array with the headers found in this <CODE>HeaderSet</CODE>.
     *
     * @param
     *    headers Array of headers.  The array must be large enough to hold
     *     all of the headers.  The quantity can be determined by calling
     *     <CODE>getNumberHeaders();</CODE>.
     */
    public void copyHeaders( Header[] headers ) {
        // getNumberHeaders parses the map first, so _map is set before it is read directly below.
        int numheaders = getNumberHeaders();
        if ( headers.length < numheaders ) {
            throw new IllegalArgumentException( "Not enough space for the headers!" );
        }

        for ( int ii=0; ii < numheaders; ii++ ) {
            HeaderMap map = _map.getMap( ii );
            headers[ ii ] = new Header( _data.peekByteArray(), map );
        }
    }

    public void setHeaderValue( int index, String value ) {
        HeaderSetMap map = getMap();
        // Only the value span is replaced; the name, the separator and the line ending stay.
        replaceBytes( map.getHeaderValueIndex( index ), map.getHeaderValueLength( index ), value.getBytes() );
        // replaceBytes already calls dataUpdated, so this second call is redundant but harmless.
        dataUpdated();
    }

    private void replaceBytes( int start, int length, byte[] data ) {
        // Replacing bytes shifts every later offset, so the parsed map and cached host values must
        // be dropped.
        _data.replace( start, length, data );
        dataUpdated();
    }

    /**
     * Sets this HeaderSet with the given byte array.
     */
    public void setBytes( byte[] data ) {
        if ( data == null ) {
            setBytes( data, 0 );
        } else {
            setBytes( data, data.length );
        }
    }

    /**
     * Sets the bytes of this HeaderSet.
     *
     * If the underlying buffer was not set prior, then a new buffer will be
     * created from the given array; otherwise the existing buffer wraps the
     * given array.
     *
     * In either case, the internally stored byte stream represents the
     * concatenation of all valid Headers.
     */
    public void setBytes( byte[] data, int length ) {
        // The first call allocates a buffer; later calls rewrap the existing one so its holder
        // keeps the same object.
        if ( _data == null ) {
            if ( data == null || length == 0 ) {
                _data = new ByteArrayBuffer();
            } else {
                _data = new ByteArrayBuffer( data, length );
            }
        } else {
            _data.wrap( data, length );
        }

        dataUpdated();
    }

    /**
     * A caller who already parsed the bytes passes the map in, and it is set after setBytes, which
     * would otherwise clear it.
     */
    public void setBytes( byte[] data, int length, HeaderSetMap map ) {
        setBytes( data, length );
        _map = map;
        _is_dirty = true;
    }

    public byte[] peekBytes() {
        return _data.peekByteArray();
    }

    public int getLength() {
        return _data.getDataLength();
    }

    public static boolean isEqual( HeaderSet obj1, HeaderSet obj2 ) {
        if ( obj1 == null ) {
            return ( obj2 == null );
        } else if ( obj2 == null ) {
            return false;
        }
        // Only identical byte sequences compare equal, so the same headers in a different order or
        // spacing differ.
        if ( obj1.getClass() != obj2.getClass() ) {
            return false;
        }

        return ByteArrayUtils.equals( obj1.peekBytes(), 0, obj1.getLength(), obj2.peekBytes(), 0, obj2.getLength() );
    }

    /**
     * Returns the string representation of the header stored within this
     * header.
     */
    @Override
    public String toString() {
        if ( _data == null || _data.getDataLength() == 0 ) {
            return "";
        }
        return new String( _data.peekByteArray(), 0, _data.getDataLength() );
    }
    
    protected ByteArrayBuffer _data = null;

    //
    // "Extended" functionality.
    //

    public String getHost() {
        // Host-derived values are cached until dataUpdated clears them.
        if ( _host == null ) {
            _host = HostHeaderParser.getHost( getHeaderValueByID( HeaderID.HOST ) );
        }
        return _host;
    }

    public byte[] getHostBytes() {
        if ( _host_bytes == null ) {
            _host_bytes = getHost().getBytes();
        }
        return _host_bytes;
    }

    public int getPort() {
        // Zero means not yet computed, so a parsed port of 0 is parsed again on every call.
        if ( _port == 0 ) {
            _port = HostHeaderParser.getPort( getHeaderValueByID( HeaderID.HOST ), false );
        }

        return _port;
    }

    /**
     * Secure and plain forms are cached apart because each fills in its own default port.
     */
    public String getHostPort( boolean is_ssl ) {
        if ( is_ssl ) {
            if ( _host_port_secure == null ) {
                _host_port_secure = HttpConstants.makeHostPortExplicit( getHeaderValueByID( HeaderID.HOST ), is_ssl );
            }
            return _host_port_secure;
        } else {
            if ( _host_port == null ) {
                _host_port = HttpConstants.makeHostPortExplicit( getHeaderValueByID( HeaderID.HOST ), is_ssl );
            }
            return _host_port;
        }
    }

    /**
     * Every mutation must come through here so the map and host caches never describe old bytes.
     */
    public void dataUpdated() {
        _map = null;
        _host = null;
        _host_port = null;
        _host_port_secure = null;
        _host_bytes = null;
        _port = 0;
        _is_dirty = true;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Clones a private copy of the bytes; caches and the dirty flag start fresh.
        return new HeaderSet( _data.getByteArrayCopy() );
    }

    public HeaderSetMap getMap() {
        if ( _map == null ) {
            try {
                HeaderParser parser = new HeaderParser();
                // The parser takes a ByteBuffer, so the live bytes are copied and flipped for
                // reading from position zero.
                ByteBuffer buffer = ByteBuffer.allocate( _data.getDataLength() );
                buffer.put( _data.peekByteArray(), 0, _data.getDataLength() );
                buffer.flip();
                parser.parseData( buffer );
                _map = parser.peekMap();
            } catch ( ParsingException ex ) {
                // On parse failure _map stays null and callers that dereference getMap() will
                // throw NullPointerException.
                Debug.log.out( "HeaderSet.getMap() - unable to parse HeaderSet!" );
            }
        }
        return _map;
    }

    /**
     * Transient caches are rebuilt from _data on demand after deserialisation.
     */
    private transient HeaderSetMap _map = null;
    private transient String       _host = null;
    private transient String       _host_port = null;
    private transient String       _host_port_secure = null;
    private transient byte[]       _host_bytes = null;
    private transient int          _port = 0;

    public boolean isDirty() {
        return _is_dirty;
    }

    public void clearDirtyFlag() {
        _is_dirty = false;
    }

    private transient boolean _is_dirty = false;

    static final long serialVersionUID = 385347326458842546L;

    public static HeaderSet createHeaderSet( HeaderSet orig_headers, final List <Header> new_headers, final List <Integer> removed_indexes ) {
        // Size assumes every removed index is distinct and in range; duplicates or out-of-range
        // entries leave null slots or overflow.
        Header[] headers = new Header[orig_headers.getNumberHeaders() + new_headers.size() - removed_indexes.size()];
        Header[] orig_header_array = orig_headers.getHeaders();
        int index = 0;
        for ( int ii=0; ii < orig_header_array.length; ii++ ) {
            // Kept headers keep their order, and new headers follow them at the end.
            if ( !removed_indexes.contains( ii ) ) {
                headers[ index++ ] = orig_header_array[ ii ];
            }
        }

        for ( Header header : new_headers ) {
            headers[ index++ ] = header;
        }

        return new HeaderSet( headers );
    }
}
