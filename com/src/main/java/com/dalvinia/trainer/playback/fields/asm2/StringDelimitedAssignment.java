/*
 * Assignment whose value sits between a fixed byte prefix and suffix in the response content. It
 * builds a StringDelimitedExtractor over the content filter and adds both delimiters to the
 * parent's equality and hash.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;

import java.util.Arrays;

public class StringDelimitedAssignment extends DelimitedAssignment {

    protected final byte[] _prefix;
    protected final byte[] _suffix;

    public final String _detector_name;
    
    StringDelimitedAssignment(AssignmentSource source, DataSourceValueAdapter value_source, String detector_name, byte[] prefix, byte[] suffix, int match_index, EncodableDetectorBase.EncodingMatch encoding_spec) {
        super(source, value_source, match_index, encoding_spec);
        this._detector_name = detector_name;
        this._prefix = prefix;
        this._suffix = suffix;
    }

    @Override
    protected HttpExtractor createExtractor(String target_source_id) {
        // The inherited match count and the decoder from the encoding match are passed through,
        // and the source filter is fixed to the response content.
        return new StringDelimitedExtractor(_prefix, _suffix, _match_count, _encoding_spec._decoder, target_source_id, HttpMessageFilters.CONTENT);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!super.equals(o)) return false;

        // Delimiters are compared by content; the detector name takes no part in equality or
        // hashing.
        StringDelimitedAssignment that = (StringDelimitedAssignment) o;

        if(!Arrays.equals(this._prefix, that._prefix)) return false;
        if(!Arrays.equals(this._suffix, that._suffix)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The prefix hash is rotated so that swapping prefix and suffix usually changes the
        // result, instead of the two cancelling under XOR.
        return super.hashCode()
            ^ Integer.rotateLeft(Arrays.hashCode(_prefix), 16)
            ^ Arrays.hashCode(_suffix)
                ;
    }

}
