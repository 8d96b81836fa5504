/*
 * Turns a raw URL value into a component field through HttpUrl. It also offers static lookups that
 * read one URL component (protocol, host and port, or path and query) out of a data source.
 * shouldParse always answers false, so parsing runs only where it is asked for directly, as the
 * helpers do through INSTANCE. Each helper uses a UrlDataSource's own component source when it
 * can. Otherwise it parses the source's value and picks the component by the enum's key, turning a
 * missing component or a parse failure into an UnresolvableFieldError.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.UnresolvableFieldError;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.ParsedComponentFieldData;

import java.nio.ByteBuffer;

public class HttpUrlFieldParser implements BinaryParser
{
    public String getName()
    {
        return "URL";
    }

    @Override
    public FieldFacadeRelativeUID getIdentity()
    {
        return new FieldFacadeRelativeUID("URL");
    }
    
    @Override
    public ParserConfiguration getConfiguration()
    {
        return null;
    }

    @Override
    public boolean shouldParse(BaseBinaryFieldFacade field)
    {
        return false;
    }

    public ParsedBinaryFieldData parse(BinaryValueFieldData fields) throws ParsingException
    {
        // HttpUrl is constructed from a byte array, so the value buffer is copied out first.
        byte[] bytes = ByteBufferUtils.toByteArray(fields.getValue());
        HttpUrl url = new HttpUrl(bytes);
        return url.createUrlField();
    }

    public static String getValueAsString(DataSource data_source, UrlField field, IDataSourceAssembler assembler) throws OutOfDataError
    {
        // A UrlDataSource already keeps each component as its own source, so the enum constant
        // selects it without any parsing.
        if (data_source instanceof UrlDataSource)
            return DataSourceAssembler.getValueAsString(assembler, field.getDataSource((UrlDataSource)data_source));
        else
        {
            try
            {
                //try to parse it as a url field
                ParsedComponentFieldData<?> container = (ParsedComponentFieldData<?>)DataSourceAssembler.getParsedValue(assembler, data_source, HttpUrlFieldParser.INSTANCE);

                ParsedBinaryFieldData part = container.getComponents().get(field._field_component);
                if (part == null)
                    throw UnresolvableFieldError.forMissingField(field._display_name, DataSourceAssembler.getValueAsString(assembler, data_source));
                else
                    return ByteBufferUtils.toString(part.getValue()).toString();
            }
            catch (ParsingException exc)
            {
                throw UnresolvableFieldError.forError(DataSourceAssembler.getValueAsString(assembler, data_source), exc);
            }
        }
    }

    /**
     * Performs the same lookup as getValueAsString but answers with buffers, wrapping the single
     * parsed component in a one-element array.
     */
    public static ByteBuffer[] getValue(DataSource data_source, UrlField field, DataSourceAssembler assembler) throws OutOfDataError
    {
        if (data_source instanceof UrlDataSource)
            return DataSourceAssembler.getValue(assembler, field.getDataSource((UrlDataSource)data_source));
        else
        {
            try
            {
                //try to parse it as a url field
                ParsedComponentFieldData<?> container = (ParsedComponentFieldData<?>)DataSourceAssembler.getParsedValue(assembler, data_source, HttpUrlFieldParser.INSTANCE);

                ParsedBinaryFieldData part = container.getComponents().get(field._field_component);
                if (part == null)
                    throw UnresolvableFieldError.forMissingField(field._display_name, DataSourceAssembler.getValueAsString(assembler, data_source));
                else
                    return new ByteBuffer[]{part.getValue()};
            }
            catch (ParsingException exc)
            {
                throw UnresolvableFieldError.forError(DataSourceAssembler.getValueAsString(assembler, data_source), exc);
            }
        }
    }

    public static final HttpUrlFieldParser INSTANCE = new HttpUrlFieldParser();

    /**
     * Each constant pairs the key of a parsed URL component with a text key for its display name
     * and with the UrlDataSource accessor for the same part.
     */
    public enum UrlField
    {
        Protocol("PROTOCOL", "Protocol")
        {
            protected DataSource getDataSource(UrlDataSource field)
            {
                return field.getProtocolSource();
            }
        },
        HostPort("HOSTPORT", "Host_and_maybe_port")
        {
            protected DataSource getDataSource(UrlDataSource field)
            {
                return field.getHostAddressSource();
            }
        },
        PathQuery("PATHQUERY", "Path_and_Query")
        {
            protected DataSource getDataSource(UrlDataSource field)
            {
                return field.getPathSource();
            }
        };

        protected final String _field_component;
        protected final String _display_name;

        UrlField(String field_component, String display_name_key)
        {
           _field_component = field_component;
           // The display name is resolved once, when the enum is initialized, through TextFactory.
           _display_name = TextFactory.getText(display_name_key);
        }

        protected abstract DataSource getDataSource(UrlDataSource field);
    }
}
