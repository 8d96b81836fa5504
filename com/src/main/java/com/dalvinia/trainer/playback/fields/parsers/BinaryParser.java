/*
 * Declares the two-step contract for binary-value parsers: shouldParse decides whether a field is
 * handled, and parse splits its value into parsed field data.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

public interface BinaryParser extends Parser
{
        public boolean shouldParse(BaseBinaryFieldFacade field);
        public ParsedBinaryFieldData parse(BinaryValueFieldData fields) throws ParsingException;
}
