/*
 * Shared base for HTTP filters. It stores an optional tag and a prerequisite transaction id and
 * reports dataset use through getParamID. By default it turns a filter into the VU data source
 * suggested for it, wrapped in a URL-encoding transform when a subclass supplies an encoder.
 * Reference replacement is a logged no-op that returns the same filter.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

public abstract class BaseFilter extends BaseActor implements HttpFilter, Serializable {
    protected String _tag = null;
    protected int _prerequisite_transaction_id = 0;

    public void setTag(String tag) {
        _tag = tag;
    }

    public String getTag() {
        return _tag;
    }

    /**
     * The argument must be non-null; an untagged filter matches no tag.
     */
    public boolean isTagged(String tag) {
        if (tag.equals(_tag)) {
            return true;
        }
        return false;
    }

    public String toString() {
        return getClass().getName();
    }

    public String getSuperString() {
        if(_tag == null) {
            return("");
        }
        return(", tag=" + _tag);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getVariableName() {
        return(null);
    }

    /**
     * Subclasses that override getParamID get dataset tracking here; with the default null, no
     * dataset is ever in use.
     */
    public boolean isUsing(DataSet ds){
        ParamID pid = getParamID();
        return(pid != null && pid.usesDataSet(ds));
    }
    public ParamID getParamID(){
        // extend in subclasses if your Filter uses a dataset
        return(null);
    }
    
    public static void validateMessageSegment(int segment){
        // Accepts only segments 0, 1 and 2; for example, 3 or -1 throws IllegalArgumentException.
        if(2 >= segment && segment >= 0) return;
        throw new IllegalArgumentException("Invalid message segment: " + segment);
    }

    public int getPrerequisiteTransactionID() {
        return _prerequisite_transaction_id;
    }

    public void setPrerequisiteTransactionID(int id) {
        _prerequisite_transaction_id = id;
    }
    
    /**
     * Returning null, as here, leaves the suggested source unencoded in convertToDataSource.
     */
    protected URLEncoder getResultUrlEncoding() {
    	return null;
    }

    @Override
    public Set<DataSource<Http>> getDependencies() {
    	// depend on the suggested VU data field, if there is one
    	VUStateDataSource vu_source = BaseVUDataSource.suggestDataFieldFor(this);
    	if(vu_source != null) {
    		return Collections.<DataSource<Http>>singleton(vu_source);
    	}
    	
		return super.getDependencies();
    }
    @Override
    public DataSource convertToDataSource(byte[] original_message_bytes, int header_block_offset, int header_block_length) {
    	// Throws UnsupportedOperationException when no VU field can be suggested, so subclasses
    	// without one must override this method.
    	DataSource src = BaseVUDataSource.suggestDataFieldFor(this);
    	if (src == null) {
    		throw new UnsupportedOperationException("unable to determine DataSource for subclass " + this.getClass().getSimpleName());
    	}
    	
		URLEncoder enc = getResultUrlEncoding();
		if(enc != null) {
			try {
				// The encoder is adapted to the original header block bytes; if adaptation fails,
				// the error is logged and the unadapted encoder is still used for the wrap.
				enc = enc.adaptToOutput(ByteBuffer.wrap(original_message_bytes, header_block_offset, header_block_length));
	    	} catch (TransformationException transform_error) {
	    		Debug.log.out("BaseFilter.convertToDataSource() - data to encode: " + new String(original_message_bytes, header_block_offset, header_block_length));
	    		Debug.log.out("BaseFilter.convertToDataSource()", transform_error);
	    	}
	    	
	    	// The transformed source gets a copy context derived from the suggested source.
	    	src = new TransformedDataSource<Http>(DataSourceInitializer.createCopyContext(src), src, enc);
    	}
    	return src;
    }
    
    @Override
	public Actor replaceReferences(DataSourceReplacementContext context) {
		Debug.log.out("Warning: Tried to perform \"replaceReferences\" on a Filter, but this method is not implemented because filters are deprecated.");
	    return this;
	}
    
	/**
	 * Both flags are read once when the class loads, so later changes to the debug properties do
	 * not affect them.
	 */
	public static boolean _debug_show_mapping;
	public static boolean _debug_show_filtration;
	static {
		_debug_show_mapping = DebugProperties.getDebugState("BaseFilter.show_mapping");
		_debug_show_filtration = DebugProperties.getDebugState("BaseFilter.show_filtration");
	}
	
	static final long serialVersionUID = -5208168390129517983L;
}
