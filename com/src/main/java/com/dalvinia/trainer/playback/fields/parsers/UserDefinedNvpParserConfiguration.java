/*
 * Settings for UserDefinedNvpParser: a sorted private copy of the field delimiter bytes plus one
 * name/value delimiter. construct builds a parser from these settings.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;

import java.util.Arrays;

public final class UserDefinedNvpParserConfiguration implements ParserConfiguration {
	private static final long serialVersionUID = 3395855144565405366L;
	private final byte[] _field_delimiters;
	private final byte _nvp_delimiter;
	public UserDefinedNvpParserConfiguration(final byte[] fieldDelimiters, final byte nvpDelimiter) {			
		// copy array for immutability purposes
		_field_delimiters = fieldDelimiters.clone();
		_nvp_delimiter = nvpDelimiter;
		// Sorting makes the stored order independent of the input order, so {';', ','} and {',',
		// ';'} give the parser the same name and identity.
		Arrays.sort(_field_delimiters);
	}
	public Parser construct() {
		return new UserDefinedNvpParser(this);
	}
	public String getName() {
		// TRANS: Text labels the user defined parameter name and value splitting option
		return TextFactory.getText("UserDefinedNvpParserConfiguration.name");
	}
	/**
	 * Returns a copy on each call, so callers cannot change the stored delimiters.
	 */
	public byte[] getFieldDelimiters(){return _field_delimiters.clone();}
	public byte getNvpDelimiter(){return _nvp_delimiter;}
	public static final UserDefinedNvpParserConfiguration EXAMPLE = new UserDefinedNvpParserConfiguration(new byte[]{';', ','}, (byte)':');
}
