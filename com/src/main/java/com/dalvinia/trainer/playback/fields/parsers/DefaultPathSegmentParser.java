/*
 * Parses URL path segments as name/value pairs by giving the base parser ';' and '=' as its
 * delimiter bytes. It accepts a field only when the field is a URL path segment and the base
 * parser's own test also agrees.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;

public class DefaultPathSegmentParser extends UserDefinedNvpParser
{
    public DefaultPathSegmentParser()
    {
        super((byte)';', (byte)'=');
    }

    @Override
    public FieldFacadeRelativeUID getIdentity()
    {
        return new FieldFacadeRelativeUID("default-path-segment");
    }

    public ParserConfiguration getConfiguration()
    {
        return null;
    }

    public boolean shouldParse(BaseBinaryFieldFacade field)
    {
        if (field.isType(FieldType.UrlPathSegment))
            return super.shouldParse(field);
        else
            return false;
    }

    public String getName()
    {
        return TextFactory.getText("Parser.DefaultPathSegment.name");
    }

    /**
     * Shared instance for callers that need no separate parser object.
     */
    public static final DefaultPathSegmentParser INSTANCE = new DefaultPathSegmentParser();
}
