/*
 * Records where each header sits in a separate byte array as offsets and lengths plus a HeaderID,
 * without holding the bytes themselves. Entries are appended in order by addHeader and read back
 * by index, and every per-index getter throws IllegalArgumentException for an index below zero or
 * at or past the count. reset empties the map logically while keeping the allocated HeaderMap
 * objects, so later adds overwrite them.
 */
package com.dalvinia.net.http;

import com.aldelix.util.DebugProperties;

public class HeaderSetMap {
    public int getNumberHeaders() {
        return _num_headers;
    }

    public void reset() {
        _num_headers = 0;
        // The map array is kept and its entries are reused.
    }

    /**
     * Allocates ten slots on first use and grows by five when full, so the eleventh add copies
     * into a 15-slot array; a slot's HeaderMap is created only once and then reused.
     */
    public void addHeader( int header_start_index, int header_length, int name_length, int value_start, int value_length, HeaderID id ) {
        if ( _headers == null ) {
            _headers = new HeaderMap[ 10 ];
        } else if ( _num_headers == _headers.length ) {
            HeaderMap[] map = new HeaderMap[ _headers.length + 5 ];
            System.arraycopy( _headers, 0, map, 0, _headers.length );
            _headers = map;
        }

        if ( _headers[ _num_headers ] == null ) {
            _headers[ _num_headers ] = new HeaderMap();
        }

        _headers[ _num_headers ].setValues( header_start_index, header_length, name_length, value_start, value_length, id );
        _num_headers ++;
    }

    public int getHeaderStartIndex( int header_index ) {
        if ( header_index >= _num_headers || header_index < 0 ) {
            throw new IllegalArgumentException( "Header " + header_index + " does not exist." );
        }

        return _headers[ header_index ]._header_start;
    }

    public int getHeaderLength( int header_index ) {
        if ( header_index >= _num_headers || header_index < 0 ) {
            throw new IllegalArgumentException( "Header " + header_index + " does not exist." );
        }

        return _headers[ header_index ]._header_len;
    }

    /**
     * Returns the length of a fully trimmed version of this header in string
     * format.
     */
    public int getTrimmedHeaderLength( int header_index ) {
        // Measures from the header start to the end of the value; e.g. start 20 with a value at 26
        // of length 5 gives 11, leaving out any bytes stored after the value.
        return getHeaderValueIndex( header_index ) + getHeaderValueLength( header_index ) - getHeaderStartIndex( header_index );
    }

    public int getHeaderNameIndex( int header_index ) {
        if ( header_index >= _num_headers || header_index < 0 ) {
            throw new IllegalArgumentException( "Header " + header_index + " does not exist." );
        }

        // The name is taken to begin at the header start, so this returns the same offset as
        // getHeaderStartIndex.
        return _headers[ header_index ]._header_start;
    }

    public int getHeaderNameLength( int header_index ) {
        if ( header_index >= _num_headers || header_index < 0 ) {
            throw new IllegalArgumentException( "Header " + header_index + " does not exist." );
        }

        return _headers[ header_index ]._name_len;
    }

    public int getHeaderValueIndex( int header_index ) {
        if ( header_index >= _num_headers || header_index < 0 ) {
            throw new IllegalArgumentException( "Header " + header_index + " does not exist." );
        }

        return _headers[ header_index ]._value_start;
    }

    public int getHeaderValueLength( int header_index ) {
       if ( header_index >= _num_headers || header_index < 0 ) {
            throw new IllegalArgumentException( "Header " + header_index + " does not exist." );
        }

        return _headers[ header_index ]._value_len;
    }

    public HeaderID getHeaderID( int header_index ) {
       if ( header_index >= _num_headers || header_index < 0 ) {
            throw new IllegalArgumentException( "Header " + header_index + " does not exist." );
        }

        return _headers[ header_index ]._header_id;
    }

    public int findHeaderIndex( HeaderID id ) {
        int num_headers = _num_headers;

        // Bounded by the count rather than the array length, so stale slots left by reset are
        // never matched, and an empty map returns -1 without touching the array.
        for ( int ii=0; ii < num_headers; ii++ ) {
            if ( _headers[ ii ]._header_id.equals( id ) ) {
                return ii;
            }
        }

        return -1;
    }

    public HeaderMap getMap( int header_index ) {
        if ( header_index >= _num_headers || header_index < 0 ) {
            throw new IllegalArgumentException( "Header " + header_index + " does not exist." );
        }

        // Returns the stored entry itself, so after reset and further adds its values can be
        // overwritten.
        return _headers[ header_index ];
    }

    private short _num_headers = 0;
    private HeaderMap[] _headers = null;

    public static boolean _debug_add_header = DebugProperties.getDebugState( "HeaderSetMap.addHeader" );
}
