/*
 * Binds a field to a user-state data source created on first use and cached. The variable name is
 * fixed once: for the value part of a name-value pair it is the pair's name, otherwise the field's
 * display name, made unique through the context. Static helpers tag extractors with "#asm2" before
 * they are attached to a transaction.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

/**
 * {@link Assignment assignment} that binds a field to a {@link UserStateSource} variable.
 * The variable name is created once and reused afterwards.
 * 
 */
public abstract class UserStateVariableAssignment
        extends Assignment
{
    @Override
    public void configureField(final AssignmentContext context)
    {
        // isValuePreEncoded is false unless a subclass overrides it.
        context.setFieldSource(getSource(context), isValuePreEncoded());
    }

    protected DataSource getSource(AssignmentContext context)
    {
        DataSource result;

        // Only the first call builds the source; later calls return it whatever context they get,
        // so the name chosen from the first context stays.
        if (_source == null)
        {
            String var_name = this.getVariableName(context);

            result = _source = new UserStateSource<>(
                    DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM),
                    var_name);
        }
        else
        {
            result = _source;
        }
        return result;
    }

    protected String suggestVariableName(AssignmentContext context)
    {
        FieldFacade field = context.getField();

        if (NameValueFieldFacade.NAME_OF_VALUE
                .equals(field.getDisplayName()))
        {
            FieldFacade parent = field.getParent();
            if (parent instanceof NameValueFieldFacade)
            {
                // E.g. a value field under a pair whose name shows "userId" suggests "userId".
                return ((NameValueFieldFacade) parent).getName().getDisplayValue();
            }
        }
        return field.getDisplayName();
    }

    protected String getVariableName(AssignmentContext context)
    {
        if (_variable_name == null)
        {
            _variable_name = context.createUniqueVariableName(this.suggestVariableName(context));
        }
        return _variable_name;
    }

    protected boolean isValuePreEncoded()
    {
        return false;
    }
    
    protected static void addExtractor(HttpExtractor extr, HttpTransaction txn) {
        // Both helpers give the extractor the same tag; this one also registers it on the
        // transaction's extractor list.
        prepareExtractor(extr);
        txn.getExtractors().addExtractor(extr);
        
    }
    
    protected static void prepareExtractor(HttpExtractor extr) {
        extr.setTag("#asm2");
    }

    private UserStateSource _source = null;
    private String _variable_name = null;
}
