/*
 * Holds the byte offsets and lengths of one header within a source buffer, plus its parsed ID,
 * which the flyweight form of Header reads.
 */
package com.dalvinia.net.http;

/**
 * This class is a flyweight style class for processing headers.
 *
 */
class HeaderMap {
    
    public void setValues( int start, int len, int name_len, int value_start, int value_len, HeaderID id ) {
        _header_start = start;
        _header_len = len;
        _name_len = name_len;
        // Value offsets are absolute positions in the source array.
        _value_start = value_start;
        _value_len = value_len;
        _header_id = id;
    }
    
    int _header_start;
    int _header_len;
    int _name_len;
    int _value_start;
    int _value_len;
    HeaderID _header_id;
}
