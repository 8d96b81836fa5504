/*
 * Parses plain-text message bodies as name/value pairs, giving the base parser the line-feed and
 * carriage-return bytes and '=' as its delimiters. shouldParse narrows the base parser's own test
 * to fields inside a message body that carry headers whose Content-Type base value is text/plain.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;

public class DwrParser extends UserDefinedNvpParser
{
    public DwrParser()
    {
        super(new byte[]{'\n', '\r'}, (byte)'=');
    }

    @Override
    public FieldFacadeRelativeUID getIdentity()
    {
        return new FieldFacadeRelativeUID("dwr");
    }

    public ParserConfiguration getConfiguration()
    {
        return null;
    }

    public boolean shouldParse(BaseBinaryFieldFacade field)
    {
        if (!field.isDescendentOfType(FieldType.MessageBody))
            return false;

        if (!(field instanceof HeaderTaggedFieldFacade))
            return false;

        HeaderSet headers = ((HeaderTaggedFieldFacade)field).getHeaders();
        // A header-tagged field may still have no headers, and it is then rejected rather than
        // guessed at.
        if (headers == null)
            return false;

        HeaderValueAttributesMap content_type_headers = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
        if (content_type_headers == null)
            return false;

        // The comparison ignores case, so "TEXT/PLAIN" passes too, and a null base value fails
        // because equalsIgnoreCase(null) is false.
        if (!"text/plain".equalsIgnoreCase(content_type_headers.getBaseValue()))
            return false;

        return super.shouldParse(field);
    }

    public String getName()
    {
        return TextFactory.getText("Parser.DWR.name");
    }

    public static final DwrParser INSTANCE = new DwrParser();
}
