/*
 * Captures the part of a response body that lies between a prefix and a suffix into a named user
 * variable, using a given decoder. Both anchors are data sources resolved at run time. extractData
 * wraps the body in a ByteBuffer and resolves both anchors through a DataSourceAssembler. It
 * matches the prefix the requested number of times, moving right each time, and then finds the
 * suffix after the last prefix match. Every failure to find an anchor throws
 * ExtractorSourceNotFoundException. replaceReferences returns a modified clone only when one of
 * the anchor sources changes.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.BufferUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/** Extractor which pulls data from between a prefix and suffix.
  */
public class DatasourceDelimitedExtractor extends BaseExtractor implements DecodingExtractor {

    /** Constructor.
      * @param prefix_match_count number of times the prefix must be matched; after the first match, the search continues to the right.  A value of one is common.
      * @param variable_name name of the variable to capture.
      * @param decoder the decoder for the variable data.
      */
    public DatasourceDelimitedExtractor(DataSource prefix,int prefix_match_count,DataSource suffix,String variable_name,IVariableDecoder decoder) {
        // Every argument is checked here. A null argument throws NullPointerException, and a match
        // count below one throws IllegalArgumentException.
        if(prefix==null) {
            throw new NullPointerException("prefix");
        }
        _prefix=prefix;
        if(prefix_match_count<=0) {
            throw new IllegalArgumentException("Invalid prefix match index "+prefix_match_count);
        }
        _prefix_match_count=prefix_match_count;
        if(suffix==null) {
            throw new NullPointerException("suffix");
        }
        _suffix=suffix;
        if(variable_name==null) {
            throw new NullPointerException("user variable name");
        }
        _variable_name=variable_name;
        if(decoder==null) {
            throw new NullPointerException("decoder");
        }
        _decoder=decoder;
    }

    /** Returns true, indicating that content is required.
      */
    @Override
    public boolean requiresContent() {
        return true;
    }

    /** Performs the prefix and suffix queries and extracts data between them, if necessary.
      */
    @Override
    public void extractData(HttpRequest ignored_requset,HttpResponse response,UserState ustate,DataSourceAssembler dsa) throws ExtractorSourceNotFoundException, OutOfDataError {

        ByteArrayBuffer content=response.getContent();
        if(content==null) {
            throw new ExtractorSourceNotFoundException("Response does not contain a body");
        }
        byte[] bytes=content.peekByteArray();
        if(bytes==null) {
            throw new ExtractorSourceNotFoundException("Response body contains no content");
        }
        // The limit is the data length, not the array length, so bytes past the stored content are
        // never searched.
        ByteBuffer bb=ByteBuffer.wrap(bytes,0,content.getDataLength());

        // Without an assembler passed in, a fresh one built from the user state resolves the
        // anchors.
        if(dsa==null) {
            dsa=new DataSourceAssembler(ustate);
        }
        ByteBuffer[] prefix=DataSourceAssembler.getValue(dsa,_prefix);
        int prefix_size=BufferUtils.measureRemainingSize(prefix);

        ByteBuffer[] suffix=DataSourceAssembler.getValue(dsa,_suffix);
        int suffix_size=BufferUtils.measureRemainingSize(suffix);

        // The position after a match becomes the start of the next search. Example: body
        // "a=1;a=2;", prefix "a=", count 2. The first match leaves the position at 2. The step
        // below moves it to 2+1-2=1, so the next match is at 4 and the position ends at 6.
        for(int i=_prefix_match_count;i>0;i--) {
            if(i!=_prefix_match_count) {
                int pos=bb.position();
                // Set position to one beyond the start of the previous match
                bb.position(pos+1-prefix_size);
            }
            // findInContent advances the position to just past the match. A miss on any of the
            // repeated searches aborts the whole extraction.
            if(!ByteBufferUtils.findInContent(prefix,bb)) {
                throw new ExtractorSourceNotFoundException("Prefix anchor could not be located: "+DataSourceAssembler.getValueAsString(dsa, _prefix));
            }
        }
        // The captured value starts right after the last prefix match, at 6 in the example above.
        int from=bb.position();

        if(!ByteBufferUtils.findInContent(suffix,bb)) {
            throw new ExtractorSourceNotFoundException("Suffix anchor could not be located: "+DataSourceAssembler.getValueAsString(dsa, _suffix));
        }

        // The suffix is searched from the value start. Its length is subtracted to exclude it: in
        // the example, ";" ends at 8, so to=7 and the captured value is "2".
        int to=bb.position()-suffix_size;

        // The capture reads the response's array directly, using an offset and length inside the
        // data limit.
        ustate.captureVariable(_variable_name,bytes,from,to-from,_decoder);
    }

    public String getVariableName() {
        return _variable_name;
    }

    @Deprecated
    public int getPriority() {
        return PRIORITY_DEPENDENT;
    }

    public CharSequence getDescription() {
        return TextFactory.getText("DatasourceDelimitedExtractor.description",_prefix_match_count,_prefix,_suffix,_variable_name);
    }

    public Set<DataSource<Http>> getDependencies() {
        HashSet<DataSource<Http>> ret=new HashSet<DataSource<Http>>(3);
        ret.add(_prefix);
        ret.add(_suffix);
        return ret;
    }

    public Actor replaceReferences(DataSourceReplacementContext context) {
        DataSource new_prefix=_prefix.replaceReferences(context);
        DataSource new_suffix=_suffix.replaceReferences(context);
        // The sources are compared by identity, so an unchanged prefix and suffix keep this
        // instance.
        if(_prefix==new_prefix && _suffix==new_suffix) {
            return this;
        }
        // If either replacement returns null, the whole actor is replaced by null rather than by a
        // partial copy.
        if(new_prefix==null || new_suffix==null) {
            return null;
        }
        // The clone keeps the match count, variable name and decoder. Only the two non-final
        // source fields are reassigned.
        DatasourceDelimitedExtractor new_actor=(DatasourceDelimitedExtractor)clone();
        new_actor._prefix=new_prefix;
        new_actor._suffix=new_suffix;
        return new_actor;
    }

    public IVariableDecoder getDecoder() {
        return _decoder;
    }

    private DataSource _prefix;
    private final int _prefix_match_count;
    private DataSource _suffix;
    private final String _variable_name;
    private final IVariableDecoder _decoder;

    private static final long serialVersionUID=-5208869011917077607L;
}
