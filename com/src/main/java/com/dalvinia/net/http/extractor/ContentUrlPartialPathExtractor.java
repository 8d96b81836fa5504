package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Captures the path text right after a fixed prefix, up to a space, '?' or double quote.
 */
public class ContentUrlPartialPathExtractor extends BaseContentUrlExtractor implements Serializable {

    private static final long serialVersionUID=6136916327017773776L;

    /** Constructor.
      */
    public ContentUrlPartialPathExtractor(byte[] search_prefix,String varname) {
        // Debug output is off here; the inherited extraction-debug flag still controls logging.
        super(varname,false);
        _prefix=search_prefix;
    }

    /** Gets the search prefix.
      */
    @Override
    protected byte[] getSearchKey(DataSourceAssembler dsa) {
        return _prefix;
    }

    /** Extracts the value from a specified buffer.
      * @param buf the buffer containing the content.
      * @param start the search start position within {@code buf}.
      * @param end the search end position within {@code buf}.
      * @param search_key the search key that needs to be found.
      * @return the value matching the key, which may be undecoded
      */
    @Override
    protected byte[] extract(byte[] buf,int start,int end,byte[] search_key) {
        // Only the path part is searched, so a prefix inside the query string is not matched.
        int query_string_start=ByteArrayUtils.findChar((byte)'?',buf,start,end-start);
        if(query_string_start>=0) {
            // Limit search to exclude query string.
            end=query_string_start;
        }
        int prefix_offset=ByteArrayUtils.findSubarray(buf,start,end-start,_prefix);
        if(prefix_offset==-1) {
            return null;
        }
        int value_start=prefix_offset+_prefix.length;
        // At least one byte is always captured, even when the next byte is a delimiter.
        int value_end=value_start+1;
        // The scan stops at a delimiter or at end, so it never reads past the matched value.
        while(value_end<end && buf[value_end]!=' ' && buf[value_end]!='?' && buf[value_end]!='\"') {
            value_end++;
        }

        // For example, with prefix "/id/" and text "/id/42 HTTP", the value is "42".
        byte[] val=ByteArrayUtils.copy(buf,value_start,value_end-value_start);
        if(_debug_show_extraction) {
            Debug.log.out("ContentUrlPartialPathExtractor.extractData(): "+new String(val)+"\n  from: "+new String(buf,start,end-start));
        }

        return val;
    }

    /** Produces a debug string.
      */
    @Override
    public String toString() {
        return "ContentUrlPartialPathExctractor extracting prefix="+new String(_prefix)+" into user variable "+getVariableName()+" "+getSuperString();
    }

    /** Gets the description text.
      */
    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("ContentUrlPartialPathExtractor.description",getLocationDescription(),new String(_prefix),getVariableName());
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext context) {
        // TODO: FIXME - stub.
        return this;
    }

    private byte[] _prefix;
}
