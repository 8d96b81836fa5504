/*
 * Copies the value of one HTML form input field out of a response body into a named user variable.
 * The constructor checks its arguments. extractData resolves the field name from a DataSource and
 * hands the response, that name, the match index, the user state and the variable name to
 * ContentFormFieldExtractor.extractData. replaceReferences lets the field-name source be
 * rewritten: the result is the same extractor, a clone holding the new source, or null.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class HtmlInputFieldExtractor extends BaseExtractor implements Serializable
{
    /**
     * Rejects a null field-name source or variable name with NullPointerException and a negative
     * match index with IllegalArgumentException; a match index of zero is accepted.
     */
    public HtmlInputFieldExtractor(DataSource field_name, String variable_name
        ,int match_index)
        {
        if (field_name == null)
            throw new NullPointerException("field name");
        _field_name = field_name;
        if (variable_name == null)
            throw new NullPointerException("variable name");
        _variable_name = variable_name;
        if (match_index < 0)
            throw new IllegalArgumentException("match count: " + match_index);
        _match_index = match_index;
        }

    @Override
    public boolean requiresContent()
        {
        // True because the field is looked for in the response body, not in the headers.
        return true;
        }

    @Override
    public void extractData(HttpRequest request, HttpResponse response, UserState user_state
        , DataSourceAssembler data_source_assembler)
        throws ExtractorSourceNotFoundException, OutOfDataError
        {
        // A caller may pass no assembler; one built from the user state is used instead, so the
        // field name can still be resolved.
        if (data_source_assembler == null)
            data_source_assembler = new DataSourceAssembler(user_state);

        // The field name is resolved to bytes on every call, so its value can differ from one user
        // state to the next.
        ContentFormFieldExtractor.extractData(response
            ,DataSourceAssembler.getValueAsByteArray(data_source_assembler, _field_name)
            ,_match_index
            ,user_state
            ,_variable_name);
        }

    public CharSequence getDescription()
        {
        // The description arguments are the match index, the field-name source, and a
        // UserStateSource that pairs this extractor's upgraded tag with the target variable.
        return TextFactory.getText("HtmlInputFieldExtractor.description", new Object[]{_match_index
            , _field_name
            , new UserStateSource(DataSourceInitializer.upgradeTag(this), _variable_name)});
        }

    public String getVariableName()
        {
        return _variable_name;
        }

    public Set<DataSource<Http>> getDependencies()
        {
        // The field-name source is the only data source this extractor depends on.
        return Collections.singleton(_field_name);
        }

    @Override
    public String toString()
        {
        return "HtmlInputFieldExtractor" + getSuperString();
        }

    @Override
    public String getSuperString()
        {
        return ", extract field '" + _field_name + "' into user variable '"
                + _variable_name + "'" + super.getSuperString();
        }

    public Actor replaceReferences(DataSourceReplacementContext replacement_context)
    {
        DataSource field_name = _field_name.replaceReferences(replacement_context);
        // An identical source means nothing referenced by this extractor changed, so no copy is
        // made.
        if (field_name == _field_name)
            return this;
        // A null replacement means the referenced source was removed, and the extractor is dropped
        // along with it.
        if (field_name == null)
            return null;
        // Only the clone gets the new source; the original is left as it was.
        HtmlInputFieldExtractor replacement = (HtmlInputFieldExtractor)clone();
        replacement._field_name = field_name;
        return replacement;
    }

    private final String _variable_name;
    private final int _match_index;
    /**
     * Not final, because replaceReferences assigns it on the clone.
     */
    private DataSource<Http> _field_name;
    private static final long serialVersionUID = 2891151292009876201L;
    }
