/*
 * Collects the fields whose string value equals one recorded value, then binds every collected
 * field to a data source.
 */
package com.dalvinia.analyzer.authorization;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.HashSet;
import java.util.Set;

class UsageConfigurator
{
    
    /**
     * A HashSet, so a field is held at most once and a repeat visit is not a new match.
     */
    final Set <FieldFacade> _fields = new HashSet<FieldFacade>();
    
    public final String _value;
    
    public UsageConfigurator (String value)
    {
        _value = value;
    }

    /**
     * Returns true only when the field's value equals _value and the field was not already
     * collected.
     */
    public boolean checkMatch (FieldFacade field)
    {
        boolean match = false;
        
        if (_value.equals (field.getStringValue()))
        {
            match = _fields.add (field);
        }
        
        return match;
    }

    public boolean hasMatches()
    {
        return !_fields.isEmpty();
    }
    
    /**
     * Call this after matching has finished; each field collected so far is bound to the given
     * source.
     */
    public void assignValues (DataSource source)
    {
        for (FieldFacade field: _fields)
        {
            try
            {
                // Under REPLACE_EXACT_MATCH, a replacement conflict throws, and the loop logs it
                // and moves on to the next field.
                field.setSource (source, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
            }
            catch (DataSourceReplacementException e)
            {   // most probably, the source field was already assigned to something else
                Debug.log.out ("WebFormConfigurator$UsageConfigurator.assignValue() - field "
                                + field.getDisplayName() + " was already configured");
            }
        }
    }
}
