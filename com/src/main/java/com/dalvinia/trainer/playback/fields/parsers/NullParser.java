/*
 * A parser whose shouldParse rejects every field and whose parse yields a list field with no
 * children. Because it has no configuration, ParserPreferences stores its fixed identity
 * "null-parser" when it is chosen.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

/**
 * Parser that doesn't do anything.
 */
public class NullParser implements BinaryParser {

    @Override
    public String getName() {
        return TextFactory.getText("Parser.Null.name");
    }
    
    public static NullParser INSTANCE = new NullParser();

    @Override
    public ParserConfiguration getConfiguration() {
        return null;
    }

    @Override
    public FieldFacadeRelativeUID getIdentity() {
        return new FieldFacadeRelativeUID("null-parser");
    }

    @Override
    public boolean shouldParse(BaseBinaryFieldFacade field) {
        return false;
    }

    @Override
    public ParsedBinaryFieldData parse(BinaryValueFieldData field) throws ParsingException {
        // No types or children are added, so the result is a bare list field over the given value.
        final ListFieldFactory factory = new ListFieldFactory(field, null);
        return factory.createField();
    }
}
