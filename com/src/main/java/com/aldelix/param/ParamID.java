package com.aldelix.param;

import com.aldelix.util.URLEncoder;

import java.io.Serializable;

/**
 * Identifies a specific field of an imported dataset.     
 */

public final class ParamID implements Serializable {

	final String _dataset;
	final String _field;
	
	/** A transformer that produces authorization header values for this field. */
	private transient AuthorizationHeaderTransformation _auth_transformer;
	
	private transient UrlEncodeTransformation _url_transformation;
	
	public ParamID(String dataset, String field) {
		_dataset = dataset;
		_field = field;
	}
	

	public boolean equals(Object other) {
		if (other instanceof ParamID) {
			ParamID otherID = (ParamID) other;
			// Both parts must be non-null; a null dataset or field makes equals and hashCode
			// throw.
			return otherID._dataset.equals(this._dataset) && otherID._field.equals(this._field);
		}
		else 
			return false;
	}
	
	public int hashCode() {
		// Mixes in the class hash so it differs from a plain XOR of the two strings.
		return ParamID.class.hashCode() ^ _dataset.hashCode() ^ _field.hashCode();
	}

	/** Returns true if this parameter references the specified dataset; otherwise returns false
	 * @param dataset the data being checked for containing a field specified by this parameter
	 * @return true if this parameter references the specified dataset; otherwise returns false
	 */
	public boolean usesDataSet(DataSet dataset) {
		return dataset.getName().equals(_dataset);
	}

	public String toString() {
		return _dataset + ":" + _field;
	}
	
	/**
	 * The transformers are built lazily and are transient, so a deserialized ID builds them again
	 * on first use.
	 */
	synchronized AuthorizationHeaderTransformation getAuthorizationTransformer() {
		if (_auth_transformer == null) 
			_auth_transformer = new AuthorizationHeaderTransformation(_field);
		return _auth_transformer; 
	}
	
	synchronized UrlEncodeTransformation getUrlEncodedTransformation(URLEncoder encoder) {
		// The cached transformer is kept only while the same encoder is requested; another encoder
		// replaces it.
		if (_url_transformation == null || !_url_transformation._encoder.equals(encoder))
			_url_transformation = new UrlEncodeTransformation(_field, encoder);
		return _url_transformation; 
	}
	
	public String getDataset()  {return _dataset;}
	public String getField()    {return _field;}
		 
	private static final long serialVersionUID = 3994795647654865830L;

}
