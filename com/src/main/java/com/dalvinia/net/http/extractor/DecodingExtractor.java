package com.dalvinia.net.http.extractor;

import com.dalvinia.net.encoding.IVariableDecoder;

/**
 * Extractors that decode captured bytes before storing them in a variable.
 */
public interface DecodingExtractor extends HttpExtractor {

    /** Gets the object which decodes variable input.
      */
    public IVariableDecoder getDecoder();
}
