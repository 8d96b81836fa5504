/*
 * Handles the case where the username and password are the same value. Only _first is tested, and
 * each new match swaps the two configurators, so matching fields alternate: the first goes to
 * _first, the next to _second, and so on.
 */
package com.dalvinia.analyzer.authorization;

import com.dalvinia.trainer.playback.fields.FieldFacade;

class SimilarValueUsageMatcher extends UsageMatcher
{
    
    public SimilarValueUsageMatcher (UsageConfigurator first, UsageConfigurator second)
    {
        super (first, second);
    }
    
    @Override
    protected boolean checkMatch (FieldFacade field)
    {
        // A field that _first has already collected returns false here, so seeing it again does
        // not trigger a swap.
        boolean match = _first.checkMatch (field);
        if (match)
        {   // flip priority between username and password if both have same value
            UsageConfigurator temp = _first;
            _first = _second;
            _second = temp;
        }
        return match;
    }
}
