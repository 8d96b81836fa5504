package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.encoding.IChainedDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.MultiStageBufferedVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The state of an HTTP user agent when they are simulated by macro playback.
 */
public class UserState {
	/**
	 * Creates a new HTTP user state arena, which starts out empty.
	 */
	public UserState() {
		// Each new state owns a fresh mutable map, so variables can be created and cleared freely.
		this(new HashMap<String, UserVariable>());
	}

	// =========================================================================
	/**
	 * Creates an instance that will not accept any changes to it.
	 * 
	 * @return an immutable instance
	 */
	public static UserState createUnextractableState() {
		// The empty map is immutable, so any attempt to create a variable in this state throws
		// from the map's put; existing lookups always report a missing variable.
		return new UserState(Collections.<String,UserVariable> emptyMap());
	}

	// =========================================================================
	private UserState(Map<String, UserVariable> variables) {
		_variables = variables;
	}

	// =========================================================================
	/**
	 * Clears all state.
	 */
	public void reset() {
		// Variables are cleared rather than removed, so their names stay in the key set and
		// report() still lists them as empty.
		for (UserVariable v : _variables.values()) {
			v.clear();
		}
		_cookies.init();
	}

	// =========================================================================
	public UserVariable findVariable(String key) throws MissingVariableError {
		UserVariable v = _variables.get(key);
		// A cleared entry counts as missing, matching what clearVariable promises.
		if (v == null || v.isCleared()) {
			throw new MissingVariableError(key);
		} else {
			return v;
		}
	}

	// =========================================================================
	/**
	 * Sets a new variable with the given key, using the value from the
	 * existing variable.
	 * 
	 * @param existing_var_key the key of an existing variable
	 * @param new_var_key the key of the new variable
	 * 
	 * @throws MissingVariableError if the existing variable is missing
	 */
	public void copyVariable(String existing_var_key, String new_var_key)
		throws MissingVariableError 
	{
		// The lookup comes first so a missing source throws even when both keys are equal.
		UserVariable v = findVariable(existing_var_key);
		
		if (existing_var_key.equals(new_var_key)) {
			return;
		}
		
		// The byte array is shared with the source variable rather than copied, so the two values
		// must not be mutated in place.
		createVariable(new_var_key).copyFrom(v);
	}
	
	// =========================================================================
	/**
	 * Clears the variable. Any attempt to use the given
	 * variable after this call will throw a MissingVariableError
	 * 
	 * @param var_key the name of the variable
	 */
	public void clearVariable(String var_key) {
		UserVariable v = _variables.get(var_key);
		if (v != null) {
			v.clear();
		}
	}
	
	// =========================================================================
	private UserVariable createVariable(String key) {
		UserVariable v = _variables.get(key);
		if (v == null) {
			v = new UserVariable();
			_variables.put(key, v);
		}
		return v;
	}

	// =========================================================================
	/**
	 * Gets a named raw variable from the user state arena.
	 * 
	 * No encoding or decoding will be performed on this variable.
	 * 
	 * @param key The variable to get.
	 * @return An array of the bytes of the variable as it is stored.
	 * @throws MissingVariableError If the variable does not exist.
	 */
	public byte[] getVariable(String key) throws MissingVariableError {
		return findVariable(key).getCapturedValue();
	}

	/**
	 * Gets a named variable from the user state arena in URL-decoded form.
	 * If the stored value cannot be decoded, it is returned as stored.
	 * 
	 * @param key The variable to get.
	 * @return An array of the decoded bytes of the variable.
	 * @throws MissingVariableError If the variable does not exist.
	 */
	@Deprecated
	public byte[] getDecodedVariable(String key) throws MissingVariableError {
		UserVariable v = findVariable(key);
		Transform t = v.getAppliedTransform();
		byte[] data = v.getCapturedValue();
		// A value stored through the decoder is already in decoded form.
		if (t instanceof URLDecoder) {
			return data;
		}
		if (t != null && ! (t instanceof URLEncoder)) {
			Debug.log.out("UserState.getDecodedVariable - unexpected transform used to store variable " + key + ": " + t);
		}
		
		try {
			// A raw value (no transform) that fails to decode is re-tagged as decoded below, so
			// later calls return it as stored without retrying.
			return URLDecoder.decode(data);
		} catch (TransformationException e) {
			if (t != null) {
				Debug.log.out("UserState.getDecodedVariable - unable to decode pre-transformed variable " + key, e);
			} else {
				v.setValue(data, URLDecoder.INSTANCE);
			}
			return data;
		}
	}

	// =========================================================================
	/**
	 * Gets a named variable from the user state arena in URL-encoded form.
	 * 
	 * @param key The variable to get.
	 * @return An array of the encoded bytes of the variable.
	 * @throws MissingVariableError If the variable does not exist.
	 */
	@Deprecated
	public byte[] getEncodedVariable(String key) throws MissingVariableError {
		UserVariable v = findVariable(key);
		Transform t = v.getAppliedTransform();
		if (t instanceof URLEncoder) {
			return v.getCapturedValue();
		}
		if (t != null && ! (t instanceof URLDecoder)) {
			Debug.log.out("UserState.getEncodedVariable - unexpected transform used to store variable " + key + ": " + t);
		}
		// Values stored through the decoder or with no transform are encoded on every call;
		// nothing is cached.
		return URLEncoder.FORM_URL_ENCODER.toEncodedForm(v.getCapturedValue());
	}

	// =========================================================================
	/**
	 * Sets a named raw variable in the user state arena.
	 * 
	 * @param key the key of the variable
	 * @param value the raw value of the variable
	 */
	public void setVariable(String key, byte[] value) {
		createVariable(key).setValue(value, null);
	}
	
	// =========================================================================
	/**
	 * Sets the the URL-encoded segment of a URL into the specified variable. The
	 * data is decoded before storage so it can be used properly by other
	 * transaction components.
	 * 
	 * @param var_name the name of the variable
	 * @param segment the URL-encoded segment
	 */
	@Deprecated
	public void setUrlSegment(String var_name, byte[] segment) {
		UserVariable user_var = createVariable(var_name);
		URLDecoder decoder = null;
		try {
			// If decoding fails the raw segment is stored with a null transform, the same as
			// setVariable.
			segment = URLDecoder.decode(segment);
			decoder = URLDecoder.INSTANCE;
		} catch (Exception ignore) {}

		user_var.setValue(segment, decoder);
	}

	// =========================================================================
	/**
	 * Captures the given encoded data into a variable of the UserState.
	 * 
	 * @param var_name the name of the variable
	 * @param data the raw data
	 * @param start the start index of the captured data
	 * @param end the end index of the captured data
	 * @param transform a transform to apply to the data
	 */
	public void captureVariable(String var_name, byte[] data, int start, int end, IVariableDecoder transform) {
		// The transform only has to locate one Transform in its chain for the value to be tagged;
		// otherwise the tag is null.
		byte[] encoded_data = transform.capture(data, start, end);
		UserVariable user_var = createVariable(var_name);
		user_var.setValue(encoded_data, findAutomaticTransform(transform));
	}

	// =========================================================================
	/**
	 * Recursively finds the first decoder that is a {@link Transform},
	 * following chained decoders and the stages of a
	 * {@link MultiStageBufferedVariableDecoder}.
	 * 
	 * @param decoder the decoder to search
	 * @return null, or a transform
	 */
	private static Transform findAutomaticTransform(IVariableDecoder decoder) {
		while (decoder != null) {
			if (decoder instanceof Transform) {
				return (Transform) decoder; // base case - found a transform
			} else if (decoder instanceof IChainedDecoder) {
				decoder = ((IChainedDecoder)decoder).getSubDecoder(); // up the stack
			} else if (decoder instanceof MultiStageBufferedVariableDecoder) {
				// Stages are searched in order and the first stage holding a transform wins; a
				// multi-stage decoder with none ends the search with null.
				for (IVariableDecoder subdecoder : ((MultiStageBufferedVariableDecoder)decoder).getDecoders()) {
					Transform t = findAutomaticTransform(subdecoder);
					if (t != null) {
						return t;
					}
				}
				decoder = null; // exit loop
			} else {
				decoder = null;	// exit loop
			}
		}
		return null; // no transform found
	}
	
	// =========================================================================
	/**
	 * Captured the given character data stored in a buffer into a variable that
	 * is usable by later requests. 
	 * 
	 * <p>The character data is first decoded using the
	 * <code>IVariableDecoder</code>, then encoded to bytes using the
	 * given <code>CharsetEncoder</code>.</p>
	 * 
	 * @param var_name the name of the variable to create
	 * @param data the complete data, which will be encoded
	 * @param encoder the encoder to use
	 * @param buf the buffer to use, or null
	 * @param decoder the decoder to apply
	 * @return the buffer used for encoding, or null if its backing array
	 *         was taken as the variable's value
	 */
	public ByteBuffer captureVariable(String var_name, CharBuffer data, 
		CharsetEncoder encoder, ByteBuffer buf, IVariableDecoder decoder) 
		throws CharacterCodingException 
	{
		CharSequence unencoded_form = decoder.toDecodedForm(data);
		CharBuffer unencoded_data = unencoded_form instanceof CharBuffer
			? (CharBuffer)unencoded_form : CharBuffer.wrap(unencoded_form);
		buf = encode(encoder, unencoded_data, buf);
		byte[] new_value = null;
		// An empty result maps to the shared empty array, and the caller's buffer is returned for
		// reuse.
		if (! buf.hasRemaining()) { 
			new_value = ByteArrayUtils.EMPTY_DATA;
		} else {
			// The backing array is taken only when it holds exactly the encoded bytes from index
			// zero to its end. Then the buffer is handed over and null is returned so the caller
			// never writes into the stored value.
			if (buf.hasArray() 
				&& buf.arrayOffset() == 0 && buf.position() == 0)
			{
				new_value = buf.array();
				if (buf.limit() == new_value.length) {
					buf = null;
				} else {
					// A partly filled array cannot be kept as the value, so the remaining bytes
					// are copied out instead.
					new_value = null;
				}
			}
			
			if (new_value == null) {
				new_value = new byte[buf.remaining()];
				buf.get(new_value);
			}
		}
		
		
		UserVariable user_var = createVariable(var_name);
		user_var.setValue(new_value, findAutomaticTransform(decoder));
		return buf;
	}
	
	// =========================================================================
	private static ByteBuffer encode(CharsetEncoder encoder, CharBuffer data,
			ByteBuffer buf) throws CharacterCodingException 
	{
		if (buf != null) {
			// A reused buffer keeps its capacity; growth happens only on overflow below.
			buf.clear();
		} else {
			// The cast truncates before multiplying, so an average of 1.1 bytes per char on 10
			// chars gives 10 bytes, and an average below 1 gives zero capacity; overflow handling
			// grows the buffer in both cases.
			buf = ByteBuffer.allocate((int)encoder.averageBytesPerChar() * data.remaining());
		}
		
		try {
			CoderResult partial_result;
			// The endOfInput flag is true because the whole input is present. Any result other
			// than underflow either grows the buffer or throws.
			while (! (partial_result = encoder.encode(data, buf, true)).isUnderflow()) {
				buf = adjustForResult(buf, partial_result, encoder, data);
			}
			while (!(partial_result = encoder.flush(buf)).isUnderflow()) {
				buf = adjustForResult(buf, partial_result, encoder, data);
			}
		} finally {
			// The encoder is reset even on failure so the caller can reuse it.
			encoder.reset();
		}
		// The buffer is flipped so its readable range is exactly the encoded bytes.
		buf.flip();
		return buf;
	}
	
	// =========================================================================
	private static ByteBuffer adjustForResult(ByteBuffer partial_buf, 
		CoderResult partial_result, CharsetEncoder encoder, CharBuffer data)
		throws CharacterCodingException 
	{
		// Malformed or unmappable input makes this throw instead of looping.
		if (! partial_result.isOverflow()) {
			partial_result.throwException();
		}
		partial_buf.flip();
		// Growth is at least one byte, so the loop always makes progress even when no input chars
		// remain during flush.
		ByteBuffer new_buf = ByteBuffer.allocate(partial_buf.capacity()
			+ Math.max((int)encoder.averageBytesPerChar() * data.remaining(), 1));
		new_buf.put(partial_buf);
		return new_buf;
	}

	// =========================================================================
	/**
	 * @return the parameter provider
	 */
	public ParameterProvider getParameterProvider() {
		return _param_provider;
	}

	// =========================================================================
	public void setParameterProvider(ParameterProvider param_provider) {
		_param_provider = param_provider;
	}

	// =========================================================================
	public void setFileContentProvider(FileContentProvider file_content_provider) {
		_file_content_provider = file_content_provider;
	}

	// =========================================================================
	public FileContentProvider getFileContentProvider() {
		return _file_content_provider;
	}

	// =========================================================================
	public String report() {
		StringBuilder buf = new StringBuilder();
		for (Iterator<Map.Entry<String,UserVariable>> itr = _variables.entrySet().iterator(); itr.hasNext(); ) {
			Map.Entry<String,UserVariable> e = itr.next();
			buf.append(e.getKey()).append('=').append(e.getValue());
			if (itr.hasNext()) {
				buf.append('\n');
			}
		}
		return buf.toString();
	}
	
	// =========================================================================
	public boolean isEmpty() {
		for (UserVariable var_ : _variables.values()) {
			if (! var_.isCleared()) {
				return false;
			}
		}
		return true;
	}
	
	// =========================================================================
	/**
	 * Gets the collection of variable names.
	 * 
	 * @return the collection, which allows for changes
	 */
	public Collection<String> getUserVariableNames() {
		// This is the live key set, so removing names here removes variables from the state.
		return _variables.keySet();
	}

	// =========================================================================
	public CookieJar getCookieJar() {
		return _cookies;
	}
	
	// =========================================================================
	private ParameterProvider _param_provider = null;
	private FileContentProvider _file_content_provider = null;
	private final Map<String, UserVariable> _variables;
	/** The HTTP cookies for this virtual browser. */
	protected CookieJar _cookies = new CookieJar();
	
	// =========================================================================
	public static final class UserVariable {

		// =========================================================================
		UserVariable() {
		}
		
		// =========================================================================
		public void setValue(byte[] captured_value, Transform transform) {
			// A null value would be indistinguishable from a cleared variable, so it is refused.
			if (captured_value == null) {
				throw new NullPointerException();
			}
			_captured_value = captured_value;
			_transform = transform;
		}
		
		// =========================================================================
		public void clear() {
			_captured_value = null;
			_transform = null;
		}
		
		// =========================================================================
		void copyFrom(UserVariable var_) {
			_captured_value = var_._captured_value;
			_transform = var_._transform;
		}
		
		public boolean isCleared() {
			return _captured_value == null;
		}
		
		public byte[] getCapturedValue() {
			return _captured_value;
		}
		
		public Transform getAppliedTransform() {
			return _transform;
		}
		
		@Override
		public String toString() {
			if (_captured_value == null) {
				return "[empty]";
			} else {
				// The platform default charset is used, so this output is for reports only.
				String s = new String(_captured_value);
				if (_transform != null) {
					s = "[transform " + _transform + ']'  + s;
				}
				return s;
			}
		}

		// =========================================================================
		private byte[] _captured_value;
		
		/**
		 * The transform associated with the captured value, or null.
		 */
		private Transform _transform;
	}
}
