package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.NullDecoder;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/** Extracts a value from content parameter URLs.
  */
public class ContentUrlParameterExtractor extends BaseContentUrlExtractor
    implements Serializable, DecodingExtractor
{
    /**
     * Legacy key form, kept for serialized extractors built with the byte-array constructor;
     * getSearchKeySource() wraps it in a data source on first use.
     */
    @Deprecated
    private byte[] _search_key;
    /**
     * Null until set by a constructor, by replaceReferences, or lazily from _search_key by
     * getSearchKeySource().
     */
    private DataSource _search_key_source;
    /**
     * Null means no decoder was given; isExtractable then tries raw bytes first and falls back to
     * HTML entity decoding.
     */
    private final IVariableDecoder _decoder;

    /** Length of window used to detect use of URL encoding. */
    private static final int DECODE_SAMPLE_BYTES=10;

    /**
     * Changing this breaks deserialization of saved extractors.
     */
    private static final long serialVersionUID=4640583557398720466L;

    /** Constructor.
      */
    @Deprecated
    public ContentUrlParameterExtractor(byte[] search_name,boolean debug,String varname) {
        // Legacy extractors have no decoder, so they take the fallback path in isExtractable.
        super(varname,debug);
        _search_key=search_name;
        _decoder=null;
    }

    /** Constructor */
    @Deprecated
    public ContentUrlParameterExtractor(DataSource search_key,boolean debug,String varname) {
        // A null decoder gives the same matching behaviour as the legacy constructor.
        this(search_key,debug,varname,null);
    }

    /** Constructor */
    public ContentUrlParameterExtractor(DataSource search_key,boolean debug,String varname,IVariableDecoder decoder) {
        super(varname,debug);
        _search_key_source=search_key;
        _decoder=decoder;
    }

    /** Gets the search parameter.
      */
    @Override
    protected byte[] getSearchKey(DataSourceAssembler dsa) throws OutOfDataError {
        // Resolved on each call through the data source, so a key replaced by replaceReferences
        // takes effect.
        return DataSourceAssembler.getValueAsByteArray(dsa,getSearchKeySource());
    }

    /** Extracts the value from a specified buffer.
      * @param buf the buffer containing the content.
      * @param start the search start position within {@code buf}.
      * @param end the search end position within {@code buf}.
      * @param search_key the data key to extract.
      * @return the value matching the key, which may be undecoded
      */
    @Override
    protected byte[] extract(byte[] buf,int start,int end,byte[] search_key) {
        HttpUrl url;
        // A NullDecoder changes nothing, so the URL is parsed in place without copying the range.
        if(_decoder==null || _decoder instanceof NullDecoder) {
            url=new HttpUrl(buf,start,end-start,null);
        }
        else {
            // The range is decoded into a new array first, so parameter lookup sees decoded bytes.
            url=new HttpUrl(_decoder.capture(buf,start,end-start));
        }
        return url.getQueryParameterValue(search_key);
    }


    /** Determines if the current offset might contain the desired data.
      * @param buf the buffer containing the content.
      * @param start the search start position within {@code buf}.
      * @param end the search end position within {@code buf}.
      * @param search_key the data key to extract.
      */
    @Override
    protected boolean isExtractable(byte[] buf,int start,int end,byte[] search_key) {
        // With no decoder, the raw bytes are tried before HTML entities, so "&amp;name=" in markup
        // also counts as a parameter boundary.
        if(_decoder==null) {
            if(locationIsQueryParameter(buf,start,end,search_key.length,IVariableDecoder.NULL_DECODER)) {
                return true;
            }
            else {
                EntityDecoder decoder=EntityDecoder.getHTMLEntityDecoder();
                return decoder==null ? false : locationIsQueryParameter(buf,start,end,search_key.length,decoder);
            }
        }
        else {
            return locationIsQueryParameter(buf,start,end,search_key.length,_decoder);
        }
    }

    /** Determines whether a segment of buffer contains a query parameter name followed by valid data.
      * @param decoder the decoder to apply to the data, if necessary
      */
    public static boolean locationIsQueryParameter(byte[] buf,int start,int end,int search_key_len,IVariableDecoder decoder) {
        // The hit index is the first byte after the key; it must be '=' for a query parameter.
        int hit=start+search_key_len;
        // start must be above zero because isQueryStart reads the byte before start, and end must
        // pass the key so at least one byte follows it.
        if(start>0 && end>hit) {
            if(decoder instanceof NullDecoder) {
                // Requires a '?' or '&' just before the key and '=' just after it.
                return isQueryNameEnd(buf,hit) && isQueryStart(buf,start);
            }
            else {
                // Decodes up to ten bytes before the key, so an encoded separator such as "&amp;"
                // is seen as '&'; near the buffer start the window shrinks to start bytes.
                int sample_size=Math.min(DECODE_SAMPLE_BYTES,start);
                byte[] sample=decoder.capture(buf,start-sample_size,sample_size);
                if(isQueryStart(sample,sample.length)) {
                    // Decodes only up to ten bytes after the key and checks that the first decoded
                    // byte is '='.
                    sample_size=Math.min(DECODE_SAMPLE_BYTES,end-hit);
                    sample=decoder.capture(buf,hit,sample_size);
                    return isQueryNameEnd(sample,0);
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Checks only the byte at i-1, so i must be at least one.
     */
    private static boolean isQueryStart(byte[] s,int i) {
        // Check for '?' or '&', WARNING this may not generalize to encoded characters.
        byte c=s[i-1];
        return c=='?' || c=='&';
    }

    /**
     * Returns false when i is past the end, so a key at the very end of the sample does not match.
     */
    private static boolean isQueryNameEnd(byte[] s,int i) {
        return i<s.length && s[i]=='=';
    }

    /** Gets the description text.
      */
    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("ContentUrlParameterExtractor.description",
            getLocationDescription(),getSearchKeyDescription(),getVariableName());
    }

    /**
     * Returns this unchanged when the key source is not replaced; otherwise returns a clone, so
     * shared instances are not mutated.
     */
    @Override
    public Actor replaceReferences(DataSourceReplacementContext context) {
        DataSource old_key_src=getSearchKeySource();
        DataSource key_src=old_key_src.replaceReferences(context);
        if(old_key_src==key_src) {
            return this;
        }
        ContentUrlParameterExtractor updated_extractor=(ContentUrlParameterExtractor)clone();
        // The legacy key is cleared so the description and key lookup follow the new source.
        updated_extractor._search_key=null;
        updated_extractor._search_key_source=key_src;
        return updated_extractor;
    }

    protected String getSearchKeyDescription() {
        if(_search_key!=null) {
            return new String(_search_key);
        }
        else {
            return getSearchKeySource().toString();
        }
    }

    /**
     * Building the source lazily lets legacy extractors, which have only _search_key, report
     * dependencies and resolve keys.
     */
    private DataSource<Http> getSearchKeySource() {
        if(_search_key_source==null) {
            _search_key_source=new ByteArrayDataSource<Http>(DataSourceInitializer.upgradeTag(this),_search_key);
        }
        return _search_key_source;
    }

    @Override
    public Set<DataSource<Http>> getDependencies() {
        // The search key source is added to the inherited dependencies so replacement and ordering
        // can see it.
        return Collections.unmodifiableSet(CollectionUtils.join(super.getDependencies(),Collections.singleton(getSearchKeySource())));
    }

    @Override
    public IVariableDecoder getDecoder() {
        // Callers never receive null; a missing decoder is reported as the null decoder.
        if(_decoder==null) {
            return IVariableDecoder.NULL_DECODER;
        }
        else {
            return _decoder;
        }
    }
}
