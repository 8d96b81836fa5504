package com.dalvinia.net.http.validator.global;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link ValidationRule} that checks the response content of matching
 * HTTP transactions for a configured piece of content.
 */
public class ContentValidationRule extends ValidationRule {

	/**
	 * Gets the content that is searched for in the response.
	 * @return The String this {@link ContentValidationRule} attempts to find
	 * in any matching HTTP transactions; always non-null.
	 * @see #setMatchContent(String)
	 */
    public String getMatchContent() {
    	return _must_match_content;
    }
	/**
	 * Sets the content that is searched for in the response.
	 * @param content Non-null content to match in the HTTP response.
	 * @throws NullPointerException If the given content is null.
	 * @see #getMatchContent()
	 */
    public void setMatchContent(String content) {
    	// Rejecting null keeps getMatchContent non-null, which isValid relies on when it calls
    	// length().
    	if(content==null)throw new NullPointerException();
    	_must_match_content = content;
    	// Cached validators hold the old content, so the cache is dropped and they are rebuilt on
    	// next use.
    	_validator_cache = null;
    }

    @Override
    public CharSequence getMessage() {
    	return _must_match_content;
    }

	/**
	 * Gets the fragment that the base value of the response's
	 * <code>Content-Type</code> header must contain for this rule to apply.
	 * @return The content type fragment this rule is filtering on, or
	 * <code>null</code> if any Content-Type is allowed.
	 * @see #setMimeType(String)
	 */
    public String getMimeType() {
    	return _mime_type_fragment;
    }
	/**
	 * Sets the content type fragment for which the validation rule can apply.
	 * @param mime_type Partial or exact MIME type for content - e.g.
	 * <code>"html"</code>. This parameter can be <code>null</code> if the
	 * rule should be evaluated against any content type.
	 */
    public void setMimeType(String mime_type) {
    	// The cache is kept, because the MIME filter is checked on every call before any cached
    	// validator is used.
    	_mime_type_fragment = mime_type;
    }
    
	/**
	 * Gets the fragment that the full URL of an HTTP transaction must contain
	 * for this rule to apply. It is matched literally, without wildcards.
	 * @return The required URL fragment, or <code>null</code> if any URL is
	 * allowed.
	 * @see #setUrlFragment(String)
	 */
    public String getUrlFragment() {
    	return _url_fragment;
    }
    /**
     * Sets the partial URL that any HTTP transaction must have before this
     * validation rule is deemed applicable. It defaults to <code>null</code>;
     * Using an empty string to indicate "any URL" is also valid.
     * @param path Any subsequence of the URL for an HTTP transaction that must
     * be present before the ContentValidationRule applies to the given HTTP
     * transaction.
     */
    public void setUrlFragment(String path) {
    	// The cache is kept here too; an empty string matches every URL, since every string
    	// contains "".
    	_url_fragment = path;
    }
    
    /**
     * Returns true if no validator is produced for a transaction whose
     * recorded response already fails the generated validator.
     * @return True if this rule is skipped for transactions whose recorded
     * response does not pass its validator.
     * @see #setOmitForFlaggedRecording(boolean)
     */
    public boolean getOmitForFlaggedRecording() {
    	return _omit_when_recording_flagged;
    }
    /**
     * Sets whether this rule is skipped for transactions whose recorded
     * response fails the generated validator. The default is true.
     * @param omit If true then no validator is produced for a transaction
     * whose recorded response fails the validation.
     */
    public void setOmitForFlaggedRecording(boolean omit) {
    	// No cache reset is needed, because this flag is applied after the validator is fetched.
    	_omit_when_recording_flagged = omit;
    }
    
    /**
     * Returns true if a failed match for {@link #getMatchContent()} is
     * treated as the validation error. Otherwise a successful match for
     * {@link #getMatchContent()} is the error.
     * @return True if a non-matching response body is flagged as an error for
     * that resource. False if the presence of the content is the error.
     * @see #setMatchIsError(boolean) 
     */
    public boolean getMatchIsError() {
    	return _match_is_error;
    }
    /**
     * Sets whether a non-matching body is an error for test purposes.
     * @param error True if the resource is broken unless the given
     * content is found; false otherwise.
     */
    public void setMatchIsError(boolean error) {
    	_match_is_error = error;
    	// Cached validators copy this flag when they are built, so they must be rebuilt.
    	_validator_cache = null;
    }

    @Override
    public HttpValidator getValidatorFor(HttpTransaction vi) {
    	if(!_enabled)return null;

	    //check url fragment 
		if(_url_fragment==null || vi.getRequest().getFullURL(vi.isSecure()).contains(_url_fragment)==true){
			//test response mime, if we have a filter
			String charset_from_response = null;
			// With no response, or no Content-Type header, the MIME filter is skipped and the
			// charset key stays null, so the rule still applies.
			HttpResponse response = vi.getResponse();
	    	if(response!=null){
	    		HeaderSet headers = response.getHeaders();
	    		int ix = headers.findHeaderByID(HeaderID.CONTENT_TYPE);
	    		if(ix >= 0) {
	    			HeaderValueAttributesMap hvam = new HeaderValueAttributesMap(
	    					headers.peekBytes(),
	    					headers.getHeaderValueStart(ix),
	    					headers.getHeaderValueLength(ix)
	    					);
	    			if(_mime_type_fragment!=null) {
		    			// The base value leaves out parameters such as charset; the test is a
		    			// case-sensitive substring check, so "html" matches "text/html".
		    			if(hvam.getBaseValue().contains(_mime_type_fragment)==false)return null;
	    			}
		    		charset_from_response = hvam.getDetailValue("charset");
	    		}
	    	}

	    	// The cache is not persisted and the setters set it to null, so it is created again
	    	// here.
	    	if(_validator_cache==null) {
	    		_validator_cache = new HashMap<String,ContentValidator>();
	    	}

	    	//one cached validator per response charset
			ContentValidator cv = _validator_cache.get(charset_from_response);
			// HashMap allows a null key, so all responses without a charset share one validator.
			if(cv==null) {
				cv = new ContentValidator();
				cv.setMatchIsError(_match_is_error);
				cv.setContentSource(new FixedValueSource(DataSourceInitializer.createAutomaticContext(),_must_match_content,charset_from_response));
				cv.setTag(ValidationRuleList.DEFAULT_VALIDATION_WIZARD_TAG);
				_validator_cache.put(charset_from_response,cv);
			}
    		// The same cached instance is returned for every transaction with that charset; the
    		// check runs it on the recorded response with a fresh UserState.
    		if(_omit_when_recording_flagged==false || cv.validate(vi, new UserState(), vi.getResponse())==null) {
    			//ONLY IMPORT IF RECORDING CONTENT WORKED
    			return cv;
    		}
		}
		return null;
    }
    
    @Override
    public boolean isValid() {
    	// The default content is "", so a new rule stays invalid until content is set.
    	return super.isValid() && _must_match_content.length()>0;
    }

    @Override
    public boolean isDefault() {
    	return false;
    }
    
    //persisted
    private String _must_match_content = "";
    private String _mime_type_fragment = null;
    private String _url_fragment = null;
    private boolean _match_is_error = true;
    private boolean _omit_when_recording_flagged = true; 

    //NOT persisted
    private Map<String,ContentValidator> _validator_cache = null;
}
