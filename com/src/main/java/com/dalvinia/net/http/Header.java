/*
 * Represents one HTTP header either as plain name and value strings or as a flyweight view of a
 * raw byte array, with offsets taken from a HeaderMap. In flyweight form, the name and value are
 * decoded from the bytes on first request and cached.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.HeaderParser;

/**
 * Represents an HTTP header.    In general, it is more efficient to modify the
 * corresponding HeaderMap, if possible.
 */
public class Header {
    
    public Header( String name, String value ) {
        _name = name;
        _value = value;
    }
    
    public Header( HeaderID id, String value ) {
        _name = id.getName();
        _value = value;
    }
    
    public Header( byte[] source, HeaderMap map ) {
        _source = source;
        _map = map;
    }
    
    public String getName() {
        if ( _name == null && _source != null ) {  // then get it
            // Decodes with the platform default charset.
            _name = new String( _source, _map._header_start, _map._name_len );
        }
        return _name;
    }
    
    public void setName( String in ) {
        _name = in;
    }
    
    public String getValue() {
        if ( _value == null && _source != null ) {
            _value = new String( _source, _map._value_start, _map._value_len );
        }
        return _value;
    }
    
    public void setValue( String in ) {
        _value = in;
    }
    
    public String toString() {
        if ( _source == null ) {
            return _name + ": " + _value;
        }
        else {
            // Example: header start 10, value start 16 and value length 5 give 11 bytes, from the
            // start of the name through the end of the value.
            int k = _map._value_start + _map._value_len - _map._header_start;
            return new String( _source, _map._header_start, k );
        }
    }
    
    /**
     * For a flyweight header the precomputed ID is returned, so after setName() the ID and
     * toString() still reflect the source bytes.
     */
    public HeaderID getID() {
        if ( _source == null ) {
            return HeaderParser.determineHeaderID( _name );
        }
        else {
            return _map._header_id;
        }
    }
    
    /** Basic attributes of a header: */
    protected String _name;
    protected String _value;
    
    /** Used by flyweight style objects: */
    protected byte[] _source;
    protected HeaderMap _map;
}
