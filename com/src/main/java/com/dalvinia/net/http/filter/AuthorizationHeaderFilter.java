/*
 * Locates an existing Authorization header and replaces its value with what the virtual user's
 * parameter provider returns for the configured parameter; when the header is absent, mapFilter
 * returns null. Static helpers add and strip the Basic prefix around base64 text, and
 * createBasicAuthorizationSource builds the same kind of value as a data source. createIdentity
 * splits a dataset column of name:password pairs into two new columns and builds an identity on
 * them.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.crypto.Base64;
import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.SetParameters;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.util.NameUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * @deprecated Filter of Authorization HTTP header for Basic Authentication.
 */

@Deprecated
public class AuthorizationHeaderFilter extends BaseFilter implements Serializable {
    /**
     * Includes the trailing space, so its length of six is exactly what decode strips.
     */
    public static final String BASIC_AUTH_HEADER_VALUE_PREFIX = "Basic ";
    static final long serialVersionUID = -5172931861251054748L;

    public AuthorizationHeaderFilter(ParamID param_id, int priority) {
        _param_id = param_id;
        _priority = priority;
    }

    /**
     * The target covers only the header's value, not its name, so the replacement bytes must be
     * the value alone.
     */
    public FilterTarget mapFilter(HttpMessage original_message) {
        HeaderSetMap map = original_message.getHeaders().getMap();
        int header_index = map.findHeaderIndex(HeaderID.AUTHORIZATION);
        if (header_index == -1) {
            return null;
        }
        FilterTarget target = new FilterTarget();
        target._offset = map.getHeaderValueIndex(header_index);
        target._length = map.getHeaderValueLength(header_index);
        target._filter = this;
        return target;
    }

    @Override
    public byte[] resolveFilter(HttpMessage original_message, UserState user_state,NetworkContext net_context, FilterMap map, FilterDataBuffer workspace, FilterTarget target) throws OutOfDataError {
    	return user_state.getParameterProvider().getAuthorizationValue(_param_id);
    }

    @Override
    public CharSequence getDescription() {
        return (TextFactory.getText("AuthorizationHeaderFilter.description",
                                    new Object[]{new DatasetParameterSource(_param_id)}));
    }

    public int getPriority() {
        return _priority;
    }

    public int getMessageSegment() {
        return SEGMENT_HEADER;
    }

    public ParamID getParamID() {
    	return _param_id;
    }
    
    public void setParamId(ParamID param_id) {
    	_param_id = param_id;
    }

    /**
     * Encodes the text with the platform default charset before base64, so the result for
     * non-ASCII input depends on the JVM's default encoding.
     */
    public static String encode(String text) {
        return BASIC_AUTH_HEADER_VALUE_PREFIX + Base64.encode(text.getBytes());
    }

    /**
     * Text without the prefix anywhere is returned unchanged; otherwise everything after the first
     * six characters is base64-decoded and turned back into a string with the default charset.
     */
    public static String decode(String text) {
        if (text.indexOf(BASIC_AUTH_HEADER_VALUE_PREFIX) == -1) {
            return text;
        } else {
            String value = text.substring(BASIC_AUTH_HEADER_VALUE_PREFIX.length(), text.length());
            return new String(Base64.decode(value));
        }
    }

    @Override
    public DataSource convertToDataSource(byte[] original_message_bytes, int header_block_offset, int header_block_length) {
    	return createBasicAuthorizationSource(DataSourceInitializer.upgradeTag(this), _param_id);
	}
    
	/**
	 * Concatenates a fixed Basic prefix in UTF-8 with a transform that base64-encodes the dataset
	 * parameter's value, giving the same shape of value as encode.
	 */
	public static DataSource createBasicAuthorizationSource(DataSourceInitializer base, ParamID param_id){
		FixedValueSource part1 = new FixedValueSource<Http>(base, BASIC_AUTH_HEADER_VALUE_PREFIX, "UTF-8");
		TransformedDataSource part2 = new TransformedDataSource<Http>(base, new DatasetParameterSource(base, param_id), ConversionOfBaseEncoder.BASE64.getEncodingTransform());
		return new ConcatenatingDataSource<Http>(base, part1, part2);
	}

    /**
     * Construct an Identity instance from the "name:password" column referenced by this filter.
     * If this filter has no parameter, or the dataset or field cannot be found, then null is returned.
     * If creation succeeds, then the created Identity is cached in identity_cache under this filter's
     * parameter, so that later calls with the same cache return the same instance.
     * 
     * The creation operates by adding "username" and "password" columns to the dataset
     * and splitting the colon separated value of each row of the original column
     * into the respective new columns.
     * @param parameters the parameters holding the dataset
     * @param identity_cache the cache of previously created identities
     * @return the Identity, or null
     */
    public Identity createIdentity(SetParameters parameters, Map<ParamID, Identity> identity_cache) {
    	if (_param_id == null) {
    		return null;
    	}
        // first, try to use a cached result
        Identity cachedIdentity = identity_cache.get(_param_id);
        if (cachedIdentity != null){
            return cachedIdentity;
        }
        
        DataSet dataSet = parameters.getDataSet(_param_id.getDataset());
        if (dataSet == null) 
        	return null;
        
        String[] fields = dataSet.getFieldNames();
        String fieldName = _param_id.getField();
        int nameValueColumnIndex = ArrayUtils.findInStringArray(fields, fieldName);
        if (nameValueColumnIndex < 0) { // field not found
            return null;
        }
        
        // Both new names are derived from the field name with a localized suffix and checked
        // against the field list as it stood before either column was added.
        String usernameColumnName = NameUtils.getItemName(fieldName + " (" + TextFactory.getText("Username") + ')', Arrays.asList(fields));
        dataSet.addField(usernameColumnName);
        
        String passwordColumnName = NameUtils.getItemName(fieldName + " (" + TextFactory.getText("Password") + ')', Arrays.asList(fields));
        dataSet.addField(passwordColumnName);

        byte separatorChar = ':';
        // Assumes addField appends columns at the end in the order added, so the new columns sit
        // right after the original fields.
        int usernameColumnIndex = fields.length + 0;
        int passwordColumnIndex = fields.length + 1;
        int rowCount = dataSet.getNumberRows();
        // Rows with a null value or without a colon get no username or password set in the new
        // columns.
        for (int rowIndex = rowCount - 1; rowIndex >= 0; --rowIndex) {
        	byte[] bytes = dataSet.getByteValue(nameValueColumnIndex, rowIndex);
        	if (bytes == null) {
        		continue;
        	}
        	
        	int colonIndex = ByteArrayUtils.findChar(separatorChar, bytes);
        	if (colonIndex < 0) {
        		continue;
        	}
        	
        	// Example: for alice:pw the colon is at 5, giving username bytes 0 to 4 (alice) and,
        	// after the increment, password bytes from 6 with length 8 - 6 = 2 (pw).
        	dataSet.setValue(rowIndex, usernameColumnIndex, ByteArrayUtils.copy(bytes, 0, colonIndex));
        	++colonIndex;
        	dataSet.setValue(rowIndex, passwordColumnIndex, ByteArrayUtils.copy(bytes, colonIndex, bytes.length - colonIndex));
        }

        DataSourceInitializer base = DataSourceInitializer.upgradeTag(this);
        // The identity reads username and password through dataset parameter sources on the new
        // columns and leaves the two remaining arguments null.
        Identity id = new SimpleIdentity(new DatasetParameterSource<Http>(base, new ParamID(dataSet.getName(), usernameColumnName)),
        		    		 	  new DatasetParameterSource<Http>(base, new ParamID(dataSet.getName(), passwordColumnName)),
        		    		 	  null,
        		    		 	  null);
        		
        // Calling again with a different cache repeats the column creation and adds another pair
        // of columns.
        identity_cache.put(_param_id, id);
        return id;
    }
    
    protected ParamID _param_id;
    private int _priority;
}
