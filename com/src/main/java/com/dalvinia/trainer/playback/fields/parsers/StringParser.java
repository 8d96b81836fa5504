/*
 * Contract for parsers of string-valued fields: shouldParse decides from a field facade whether
 * the parser applies, and parse splits a string value into a parsed field tree or throws
 * ParsingException.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;

public interface StringParser extends Parser {
	boolean shouldParse(StringFieldFacade field);
	ParsedStringFieldData parse(StringValueFieldData field) throws ParsingException;
}
