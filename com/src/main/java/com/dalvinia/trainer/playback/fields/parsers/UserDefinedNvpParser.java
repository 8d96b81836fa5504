/*
 * Binary parser that splits a byte value into fields at any of a set of delimiter bytes, and
 * splits each field into name and value at the first name/value delimiter byte inside it. The
 * delimiters come from a UserDefinedNvpParserConfiguration. parse feeds byte ranges into a
 * ListFieldFactory, whose leaves use form URL encoding. The identity is a name-based UUID of the
 * delimiter bytes, so parsers with the same delimiters share it.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.NameValueFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/** A simple field splitter that splits a value on user chosen field delimiters and a name/value delimiter. */
public class UserDefinedNvpParser 
implements BinaryParser
{
	private final UserDefinedNvpParserConfiguration _config;
	public UserDefinedNvpParser(final byte fieldDelimiter, final byte nvpDelimiter) {
		this(new byte[]{fieldDelimiter}, nvpDelimiter);
	}
	public UserDefinedNvpParser(final byte[] fieldDelimiters, final byte nvpDelimiter) {			
		this(new UserDefinedNvpParserConfiguration(fieldDelimiters, nvpDelimiter));
	}
	public UserDefinedNvpParser(UserDefinedNvpParserConfiguration config){_config = config;}
	public boolean shouldParse(BaseBinaryFieldFacade parameter){
		ByteBuffer b = parameter.getField().getValue();
		// Accepts the value as soon as any byte is a field delimiter or the name/value delimiter.
		// getFieldDelimiters returns a fresh copy, so the array is cloned once per byte read.
		while (b.remaining()>0){
			byte c = b.get();
			for (byte delim : _config.getFieldDelimiters())
				if (c==delim || c == _config.getNvpDelimiter())
					return true;
		}
		return false;
	}

	public ParsedBinaryFieldData parse(BinaryValueFieldData field) throws ParsingException {
		ListFieldFactory base = new ListFieldFactory(field, new String(_config.getFieldDelimiters()));
		base.setLeafEncoding(URLEncoder.FORM_URL_ENCODER);
		base.addType(FieldType.UserDefined);
		
		ByteBuffer b = field.getSliceOfValue();
		// An empty value becomes an empty list field with no children.
		if (!b.hasRemaining()) return base.createField();
		int start=0, name_end=-1;
		do {
			byte cur = b.get();
			// Only the first name/value delimiter in a field splits it, and later ones stay in the
			// value, so a:b:c gives name a and value b:c.
			if (cur == _config.getNvpDelimiter() && name_end < 0){
				name_end = b.position()-1;
			}
			for (byte delim : _config.getFieldDelimiters()){
				if (cur == delim){
					int end = b.position();
					// end-1 is the delimiter's own index, which is excluded from the field. For
					// x:1;y:2 with ; and :, the first field is 0..3 with its name ending at 1, and
					// the next field starts at 4.
					addField(base, start, name_end, end-1);
					name_end=-1;
					start = end;
				}
			}
		}
		while (b.hasRemaining());
		// the last field runs up to the limit of the buffer
		addField(base, start, name_end, b.limit());
		return base.createField();
	}
	
	private void addField(ListFieldFactory base, int start, int nameEndOffset, int end) {
		// Adjacent delimiters, or a leading or trailing one, give start==end and add nothing.
		if (start==end) return; // empty field
		if (nameEndOffset >= 0){
			// Example: start 4, name end 5 and end 7 give a pair of length 3, with the name at 0
			// of length 1 and the value at offset 2 of length 1.
			NameValueFieldFactory f = base.startNameValuePair(start, end-start);
			f.setName(0, nameEndOffset-start);
			int value_start = nameEndOffset+1;
			f.setValue(value_start-start, end-value_start);
			f.createField();
		}
		else
			base.addField(start, end-start);

	}
	
	
	public String getName() {
		StringBuffer text_repr = new StringBuffer();
		for (byte delim: _config.getFieldDelimiters())
			text_repr.append((char)delim);
		// TRANS: Text has two parameters: the field delimiters and the name/value delimiter
		return TextFactory.getText("Parser.UserDefined.name", new Object[]{text_repr.toString(), Character.valueOf((char)_config.getNvpDelimiter())});
	}

	public FieldFacadeRelativeUID getIdentity() {
		// Copies the sorted delimiters into an array one longer and puts the name/value delimiter
		// last, so ";" "," and ":" hash the bytes , ; : into the UUID.
		byte[] part = Arrays.copyOfRange(_config.getFieldDelimiters(), 0, _config.getFieldDelimiters().length+1);
		part[part.length-1] = _config.getNvpDelimiter();
		UUID id = UUID.nameUUIDFromBytes(part);
		return new FieldFacadeRelativeUID("nvp("+id.toString()+")");
	}
	public ParserConfiguration getConfiguration() {
		// Returns a new configuration with the same delimiters rather than the one held by this
		// parser.
		return new UserDefinedNvpParserConfiguration(_config.getFieldDelimiters(), _config.getNvpDelimiter());
	}
	public String toString() {return super.toString();}
	
	
	public static final UserDefinedNvpParser EXAMPLE = new UserDefinedNvpParser(UserDefinedNvpParserConfiguration.EXAMPLE);
}
