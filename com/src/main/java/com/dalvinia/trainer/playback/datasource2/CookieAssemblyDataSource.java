/*
 * Builds a cookie string from up to five optional component sources kept in an array indexed by
 * Component, joined lazily as name, '=', value, ';path=', path, ';domain=', domain, ';expires=',
 * expires, with absent parts skipped. The joined source is cached in a transient field, so it is
 * rebuilt after deserialization and in each fresh copy. Mutators return modified copies, and a
 * delete flag forces the '=' even without a value.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A text source composed of a cookie's component substrings.
 *
 */
public class CookieAssemblyDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation>
{

    private CookieAssemblyDataSource(CookieAssemblyDataSource base_source)
    {
        // Copies the component references into this instance's own array, so edits to the copy
        // leave the original untouched; the cached concatenation is not carried over.
        super(DataSourceInitializer.createCopyContext(base_source));
        for(int source_index = 0; source_index < _components.length; ++source_index)
            _components[source_index] = base_source._components[source_index];
        _delete = base_source._delete;
    }

    public CookieAssemblyDataSource(DataSourceInitializer initializer,
                                    DataSource name,
                                    DataSource value,
                                    DataSource path,
                                    DataSource domain,
                                    DataSource expires)
    {
        super(initializer);
        _components[Component.NAME._index] = name;
        _components[Component.VALUE._index] = value;
        _components[Component.PATH._index] = path;
        _components[Component.DOMAIN._index] = domain;
        _components[Component.EXPIRES._index] = expires;
    }

    public static CookieAssemblyDataSource newDeleteCookieByName(DataSourceInitializer initializer, DataSource name)
    {
        // Name-only delete cookie: its concatenation is the name followed by '='.
        final CookieAssemblyDataSource cookie = new CookieAssemblyDataSource(initializer, name, null, null, null, null);
        cookie._delete = true;
        return cookie;
    }

    public DataSource getConcatenation()
    {
        // Built on first use and cached afterwards.
        init();
        return _concatenation;
    }

    @Override
    public void write(Implementation assembler)
        throws OutOfDataError
    {
        DataSourceAssembler.write(assembler, getConcatenation());
    }
    public DataSource getComponent(Component component)
    {
        return getSource(component._index);
    }

    public DataSource getSource(int index)
    {
        return _components[index];
    }

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext context)
    {
        // Each non-null component is replaced through the context; the copy is returned only if
        // some component changed identity, otherwise this, so callers can detect no change by
        // reference.
        CookieAssemblyDataSource result = new CookieAssemblyDataSource(this);
        for(int component = 0; component < result._components.length; ++component)
            if(_components[component] != null)
                result._components[component] = _components[component].replaceReferences(context);
        for(int component = 0; component < result._components.length; ++component)
            if(result._components[component] != _components[component])
                return result;
        return this;//no change
    }

    @Override
    public List<DataSource<Implementation>> getReferences()
    {
        // Fixed-size list backed by the component array; absent components appear as null entries.
        return Arrays.asList(_components);
    }

    /**
     * Return a copy of this where {@code component} is replaced with {@code source}.
     */
    public CookieAssemblyDataSource setComponent(Component component, DataSource source)
    {
        final CookieAssemblyDataSource copy = new CookieAssemblyDataSource(this);
        copy._components[component._index] = source;
        // Giving a value cancels deletion.
        if(component == Component.VALUE && source != null)
            copy._delete = false;
        return copy;
    }
    /**
     * Return whether this allows a delete/empty cookie value.
     *
     * @see #setDelete(boolean)
     * @see #getConcatenation()
     */
    public boolean isDelete()
    {
        return _delete;
    }
    /**
     * Control whether this cookie deletes it's value. Setting to true sets {@link Component#VALUE}
     * to null. Setting to false only effects empty value creation.
     *
     * @see #isDelete()
     * @see #getConcatenation()
     */
    public DataSource setDelete(boolean delete)
    {
        final CookieAssemblyDataSource copy;
        // true clears VALUE through setComponent before setting the flag; false keeps any value
        // and only stops the bare '=' when none is set.
        if(delete)
            copy = setComponent(Component.VALUE, null);
        else
            copy= new CookieAssemblyDataSource(this);
        copy._delete = delete;
        return copy;
    }


    private void init()
    {
        // The transient cache is empty after deserialization, so the concatenation is rebuilt
        // then.
        if(_concatenation != null)
            return;
        final List<DataSource> values = new ArrayList<DataSource>();
        // A missing name is logged and skipped, so the output then begins with '=' or a path,
        // domain or expires part.
        if(_components[Component.NAME._index] == null)
        {
            Debug.log.out("CookieAssemblyDataSource: cookie has no name.");
        }
        else
            values.add(_components[Component.NAME._index]);
        // '=' is written for a value or a delete; e.g. name N with delete and no value gives N
        // followed by '='.
        if(_delete || _components[Component.VALUE._index] != null)
        {
            values.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this), "="));
        }
        if(_components[Component.VALUE._index] != null)
            values.add(_components[Component.VALUE._index]);
        if(_components[Component.PATH._index] != null)
        {
            values.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this), ";path="));
            values.add(_components[Component.PATH._index]);
        }
        if(_components[Component.DOMAIN._index] != null)
        {
            values.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this), ";domain="));
            values.add(_components[Component.DOMAIN._index]);
        }
        if(_components[Component.EXPIRES._index] != null)
        {
            values.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this), ";expires="));
            values.add(_components[Component.EXPIRES._index]);
        }
        // Example: name N, value V and path P give N, '=', V, ';path=', P.
        _concatenation = new ConcatenatingDataSource<Implementation>(
                                DataSourceInitializer.createCopyContext(this),
                                values.toArray(new DataSource[0]));
    }


    @Override
    public boolean equals(Object other)
    {
        if(other == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals this class.
        if(!getClass().equals(other.getClass()))
            return false;
        CookieAssemblyDataSource o = (CookieAssemblyDataSource) other;
        if(_delete != o._delete)
            return false;
        // Components are compared element by element with equals, nulls matching nulls.
        if(!Arrays.equals(_components, o._components))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Leaves out _delete; objects equal under equals share equal components, so their hashes
        // still agree.
        return Arrays.hashCode(_components) ^ getClass().hashCode();
    }

    @Override
    public String toString()
    {
        return getConcatenation().toString();
    }

    /**
     * Each constant's _index is its slot in _components; _name is a public label.
     */
    public static enum Component
    {
        NAME(0, "name"),
        VALUE(1, "value"),
        PATH(2, "path"),
        DOMAIN(3, "domain"),
        EXPIRES(4, "expires");

        private final int _index;
        public final String _name;

        private Component(int index, String name)
        {
            _index = index;
            _name = name;
        }
    }

    /**
     * One slot per Component, five in all; null marks an absent part.
     */
    private final DataSource<Implementation>[] _components = new DataSource[Component.values().length];
    /**
     * Whether the cookie is used to delete cached cookie.
     *
     * @see #isDelete()
     * @see #setDelete(boolean)
     */
    private boolean _delete = false;



    /**
     * Lazily built joined form; transient, so it is not serialized.
     */
    private transient DataSource _concatenation;


    private static final long serialVersionUID = -3722715108136079392L;
}
