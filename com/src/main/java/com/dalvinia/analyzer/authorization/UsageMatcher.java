/*
 * Walks a field tree depth-first and hands each node to a pair of configurators. A node that
 * matches is claimed, and its subtree is not searched.
 */
package com.dalvinia.analyzer.authorization;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Collection;

class UsageMatcher
{
    protected UsageConfigurator _first;
    protected UsageConfigurator _second;
    
    public UsageMatcher (UsageConfigurator first, UsageConfigurator second)
    {
        _first = first;
        _second  =second;
    }
    
    void findUsages (FieldFacade field)
    {
        if (field == null)
            return;
        // Once a field matches, its children are not searched, so nothing inside a claimed field
        // is claimed again.
        if (checkMatch (field))
            return;
        
        // For a name/value pair, only the value side is searched.
        if (field instanceof NameValueFieldFacade)
            findUsages (((NameValueFieldFacade) field).getValue());
        else
        {
            Collection <? extends FieldFacade> children = field.getChildren();
            if (children != null)
                for (FieldFacade child: children)
                    findUsages (child);
        }
    }
    
    protected boolean checkMatch (FieldFacade field)
    {
        // Short-circuit evaluation means _second is tested only if _first does not match, so each
        // field goes to at most one configurator.
        return (_first.checkMatch (field) || _second.checkMatch (field));
    }
}
