package com.dalvinia.trainer.playback.datasource;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLEncoder;
import com.dalvinia.trainer.playback.datasource2.AbstractConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Fixed value for a data source value.
 */
public class FixedValueSource<Implementation extends IDataSourceAssembler>
    extends AbstractConstantDataSource<Implementation>
    implements DataSource<Implementation>
{

    /***
     * Creates a fixed value data source.
     *
     * @param decodedValue Raw value for the field as it should be sent over
     *        the network.
     */
    public FixedValueSource(byte[] decodedValue)
    {
        // Leaves the charset null, so getContent decodes these bytes with the platform default
        // encoding.
        this(decodedValue, null);
    }

    public FixedValueSource(byte[] decodedValue, String charsetName)
    {
        // The raw-bytes constructors take no initializer, so they always run with no further
        // context.
        super(DataSourceInitializer.noFurtherContext());
        _decoded_value = decodedValue;
        _charset_name = charsetName;
    }

    public FixedValueSource(DataSourceInitializer ftc, String value) {
      // Ties the stored bytes to the JVM default charset, so the same string can give different
      // bytes on different platforms.
      this(ftc, value, Charset.defaultCharset());
    }
    
    public FixedValueSource(DataSourceInitializer ftc, String value, Charset charset) {
      super(ftc);
      
      _decoded_value = value.getBytes(charset);
      // Interned so the few charset names in use share one String instance across the many sources
      // that hold them.
      _charset_name = charset.name().intern();

    }
    
    public FixedValueSource(DataSourceInitializer ftc, String value, String charsetName)
    {
        super(ftc);
        // A null charset skips straight to the platform-default fallback below and leaves the
        // charset name null.
        if (charsetName != null)
        {
            try
            {
                _decoded_value =value.getBytes(charsetName);
                charsetName = charsetName.intern();
            }
            catch (UnsupportedEncodingException uee)
            {
                Debug.log.out("FixedValueField<init> -", uee);
                // Clears the name so getContent later decodes with the platform default, the same
                // encoding used for the bytes.
                charsetName = null;
            }
        }
        // Falls back to the platform default encoding when no usable charset was given.
        if (_decoded_value == null)
        {
            _decoded_value = value.getBytes();
        }
        _charset_name = charsetName;

    }

    /***
     * Retrieves the value of the fixed text field.
     *
     * <p>WARNING: If string conversions or matches are being performed frequently,
     * this method should be avoided.  In general, the larger and less restricted the
     * entity on which the value should be limited, the more it makes sense to operate
     * directly against the byte value.</p>
     *
     * @return The value of the field as a string.
     */
    public String getContent()
    {
        // Decodes with the stored charset when there is one and falls back to the platform default
        // when it is null or unknown to this JVM.
        String output = null;
        if (_charset_name != null)
        {
            try
            {
                output = new String(_decoded_value, _charset_name);
            }
            catch (UnsupportedEncodingException uee)
            {
                Debug.log.out("FixedValueField.getFormatArgument() -", uee);
            }
        }
        if (output == null)
        {
            // Can differ from the original string when the bytes were encoded in another charset
            // than the platform default.
            output = new String(_decoded_value);
        }
        return output;
    }

    /***
     * Character encoding used by this source.
     *
     * @return Name of the character set used to encode the text, or null if no
     * encoding was used.
     */
    public String getCharsetName()
    {
        return _charset_name;
    }

    @Override
    protected Object getFormatArgument()
    {
        // Overrides the parent's default-charset decoding so the stored charset is honoured in
        // formatted output.
        return getContent();
    }

    /***
     * Returns the raw value of the field.
     *
     * @return {@inheritDoc}
     */
    @Override
    public byte[] getDecodedValue()
    {
        // Returns the internal array itself, so callers must not modify it.
        return _decoded_value;
    }

    /***
     * Returns the URL encoded binary value of the field.
     *
     * @return {@inheritDoc}
     */
    @Override
    public byte[] getUrlEncodedValue()
    {
        // Double-checked lazy init; the field is volatile so another thread never sees a
        // half-published array. Encoding is done once and cached.
        if (_encoded_value == null)
        {
            synchronized (this)
            {
                if (_encoded_value == null)
                {
                    _encoded_value = URLEncoder.encode(_decoded_value);
                }
            }
        }

        return _encoded_value;
    }

    @Override
    public String toString()
    {
        // Quotes the value, so an empty source prints as "".
        return "\"" + getFormatArgument() + "\"";
    }

    /***
     * Fixed value that has already been URL encoded.
     *
     * @param valueAlreadyEncoded Data value already encoded into the HTTP header
     * format.
     */
    public static <Implementation extends IDataSourceAssembler> FixedValueSource<Implementation> createFromPreEncodedHttpHeaderValue(byte[] valueAlreadyEncoded)
    {
    	// Treats the already-encoded header bytes as UTF-8 text when they are shown as a string.
    	return new FixedValueSource<Implementation>(valueAlreadyEncoded, "UTF-8");
    }

    public static <Implementation extends IDataSourceAssembler> FixedValueSource<Implementation> createNullSource()
    {
    	// The empty-data source has no charset, so its content is the empty string.
    	return new FixedValueSource<Implementation>(ByteArrayUtils.EMPTY_DATA, null);
    }

    /***
     * URL encoded representation of the value.
     */
    private transient volatile byte[] _encoded_value = null;

    /**
     * Field's value (unencoded version)
     */
    private byte[] _decoded_value = null;

    /**
     * Name of the character set used to encode the string, or null.
     */
    final private String _charset_name;

	private static final long serialVersionUID = -6639506782571353417L;
	public static final Selector<FixedValueSource<?>,String> STRING = new Selector<FixedValueSource<?>,String>()
	{

		@Override
		public String get(FixedValueSource<?> subject) {
			return subject.getContent();
		}

		@Override
		public FixedValueSource<?> set(FixedValueSource<?> subject, String value) {
			// Ignores the subject and returns a new source built from the string with the default
			// charset and a user-initiated context.
			return new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), value);
		}
	};
}
