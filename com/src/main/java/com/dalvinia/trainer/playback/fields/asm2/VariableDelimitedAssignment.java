/*
 * Delimited assignment whose prefix and suffix are built from the current value of another field,
 * the name field, rather than from fixed bytes. Each MessageFormat is formatted with a
 * one-character marker in place of the name, split at the marker, and rebuilt as fixed text
 * sources joined with the name field's data source, so the extractor's delimiters follow that
 * field. The name field is reported as this assignment's only dependency.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.DatasourceDelimitedExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * {@link Assignment assignment} that binds a field's value to a string that
 * contains one bound variable.
 * 
 *         ${prefix}value${suffix}
 * 
 */

class VariableDelimitedAssignment
        extends DelimitedAssignment
{

    public VariableDelimitedAssignment(AssignmentSource source, DataSourceValueAdapter adapter, int match_count, EncodableDetectorBase.EncodingMatch encmatch, FieldFacade field,
            MessageFormat prefix, MessageFormat suffix)
    {
        super(source, adapter, match_count, encmatch);

        if (field == null)
        {
            throw new NullPointerException("field");
        }
        this._name_field = field;

        if (prefix == null)
        {
            throw new NullPointerException("prefix");
        }
        this._prefix = prefix;

        if (suffix == null)
        {
            throw new NullPointerException("suffix");
        }
        this._suffix = suffix;
    }

    @Override
    protected HttpExtractor createExtractor(String varname)
    {
        // The same name source feeds both delimiters.
        DataSource name_source = _name_field.getCurrentSource(true);
        return new DatasourceDelimitedExtractor(convertToExtractorDataSource(_prefix, name_source), _match_count, convertToExtractorDataSource(_suffix,
                name_source), varname, _encoding_spec._decoder);
    }

    @Override
    public Set<FieldFacade> getDependancies()
    {
        return Collections.<FieldFacade> singleton(this._name_field);
    }

    private DataSource convertToExtractorDataSource(MessageFormat format, DataSource name_source)
    {
        // Extract format information
        String format_string;
        // MessageFormat is not synchronized and these instances are shared with the detector that
        // created them, so every use locks on the instance.
        synchronized (format)
        {
            format_string = format.format(new String[] { VALUE_REPLACEMENT_MARKER });
        }

        List<DataSource> sources = new ArrayList<DataSource>(5);

        // Create "constant" data sources for the portion of the prefix that is constant
        // and a "name reference" data source for the position where the name was
        String token_separator = VALUE_REPLACEMENT_MARKER;
        // Returning delimiters keeps the marker as its own token; e.g. id="{0}"> formats to id=",
        // marker, "> and gives a fixed source, the name source and a fixed source.
        StringTokenizer toke = new StringTokenizer(format_string, token_separator, true);

        DataSourceInitializer initializer = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
        while (toke.hasMoreTokens())
        {
            String token = toke.nextToken();
            if (token_separator.equals(token))
            {
                sources.add(name_source);
            }
            else
            {
                // Fixed parts are encoded with the response's specified text charset name.
                sources.add(new FixedValueSource(initializer, token, this.getTransaction().getResponse()
                        .getSpecifiedTextCharsetName()));
            }
        }

        DataSource result;

        // A format with no argument gives one fixed source and a bare {0} gives the name source
        // itself, both returned unwrapped; an empty format yields an empty list for the
        // concatenating source.
        if (sources.size() == 1)
        {
            result = sources.get(0);
        }
        else
        {
            result = new ConcatenatingDataSource<>(initializer, sources);
        }
        return result;
    }

    @Override
    public boolean equals(Object oth)
    {
        if (this == oth)
        {
            return true;
        }
        if (!super.equals(oth))
        {
            return false;
        }
        VariableDelimitedAssignment other = (VariableDelimitedAssignment) oth;

        // The formats compare by reference, so only assignments sharing the same format objects
        // can be equal.
        return this._name_field.equals(other._name_field) && this._prefix == other._prefix && this._suffix == other._suffix;
    }

    private static int safeHash(MessageFormat obj)
    {
        synchronized (obj)
        {
            return obj.hashCode();
        }
    }

    @Override
    public int hashCode()
    {
        // The rotation keeps identical prefix and suffix hashes from cancelling to zero under XOR.
        return super.hashCode() ^ _name_field.hashCode() ^ Integer.rotateLeft(safeHash(_prefix), 16) ^ safeHash(_suffix);
    }

    /**
     * Used both as the format argument and as the tokenizer delimiter; being a single character,
     * StringTokenizer treats it as one delimiter.
     */
    private static final String VALUE_REPLACEMENT_MARKER = "\32";

    private final FieldFacade _name_field;
    private final MessageFormat _prefix, _suffix;
}
