package com.dalvinia.net.http.extractor;

import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for content extractors.
 * 
 */
public abstract class BaseExtractor extends BaseActor implements Serializable, HttpExtractor
{
    /** Construct a new extractor. */
    protected BaseExtractor()
    {
    }

    /** Construct a new extractor. */
    protected BaseExtractor(BaseExtractor copy)
    {
        this._tag = copy._tag;
    }

    /** Set the tag to identify this actor. */
    public void setTag(String new_tag)
    {
        _tag = new_tag;
    }
    
    /** Obtain the tag identifying this actor. */
    public String getTag()
    {
        return _tag;
    }
    
    /** Does this actor have a tag matching the request? */
    public boolean isTagged(String tag)
    {
        // Throws on a null argument; a null _tag never matches.
        return tag.equals(_tag);
    }
    
    /** Overriden to display information about the extractor. */
    public String toString()
    {
        return getClass().getName();
    }
    
    /** 
     * Support extracting the tag for sub-classes to add descriptions.
     * @return the tag text, or the empty string if there is none.
     */
    public String getSuperString()
    {
        if (this._tag == null) return "";

        return ", tag=" + this._tag;
    }

    /**
     * {@inheritDoc}
     * <p>
     * All user-defined extractors always take precedence over the defaults. 
     */
    @Deprecated
    public int getPriority()
    {
        return PRIORITY_DEFAULT;
    }

    /** {@inheritDoc} */
    public Set<String> getUserVariableNames()
    {
        String variable = getVariableName();
        
        // A null variable name gives an empty set, never a set holding null.
        return (variable == null) ? Collections.<String>emptySet() 
                : Collections.singleton(variable);
    }

    /** {@inheritDoc} */
    public Set<Object> getMatchComponents()
    {
        return new HashSet<Object>(getUserVariableNames());
    }
    
    /** {@inheritDoc} */
    public String getDependantVariable()
    {
        return null;
    }

    /** {@inheritDoc} */
    public Set<DataSource<Http>> getDependencies()
    {
        final String dependant_variable = getDependantVariable();
        // A dependency on a user variable makes the extractor resolve after that variable's
        // source; otherwise the inherited dependencies apply.
        if (dependant_variable != null)
        {
            return Collections.singleton((DataSource<Http>)new UserStateSource(
                    DataSourceInitializer.upgradeTag(this),
                    dependant_variable));
        }

        return super.getDependencies();
    }

    /** {@inheritDoc} */
    public Object clone()
    {
        try
        {
            // This is a shallow copy, so mutable fields such as byte arrays are shared with the
            // clone.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("Clone not supported?", e);
        }
    }

    /**
     * Whether this extractor is required for success.
     */
    public boolean isRequired()
    {
        return true;
    }

    /** 
     * If we're looking for extraction problems, we could enable this tag. 
     */
    public static boolean _debug_show_extraction = DebugProperties.getDebugState("BaseExtractor.show_extraction");
    
    private static final long serialVersionUID = 1834514055575360496L;
    
    /** The tag identifying this actor. */
    protected String _tag = null;
}
