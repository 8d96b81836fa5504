/*
 * Text locator variant that prints as button[...] and keeps its own datasource field; because
 * getDatasource is overridden, the inherited locate and getDescription read the text through this
 * field.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

@Deprecated
public class ButtonByTextLocator
    extends ByTextLocator
{
    private ButtonByTextLocator (DataSource source)
    {
        super(source);
        _source = source;
    }
    
    public void getDatasources (Collection<DataSource<RealBrowser>> result)
    { 
        result.add(_source);
    }

    public DataSource getDatasource()
    {
        return _source;
    }

    public void setDatasource (DataSource source)
    {
        _source = source;
    }
    
    public String toString()
    {
        return "button["+_source.toString()+"]";
    }
    
    /**
     * Separate from the parent's private source; getDatasource, setDatasource, getDatasources and
     * toString all use this one.
     */
    private DataSource _source;
    
    private static final long serialVersionUID = -5077925170162913032L;
}
