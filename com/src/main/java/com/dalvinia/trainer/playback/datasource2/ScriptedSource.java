/*
 * Writes the result of a script evaluated against the assembler's backing user state, as the bytes
 * of its string form. The script's references are found lazily by running its user-state
 * initialisation on a fresh UserState and wrapping each declared variable name in a
 * UserStateSource. Replacing any of those references is rejected with an exception, so the source
 * only ever returns itself from replacement.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ScriptedSource<Implementation extends IDataSourceAssembler>
extends AbstractCompoundDataSource<Implementation>
{
    DatasourceScript _script;
    private transient Set<DataSource<Implementation>> _sources;
    static final long serialVersionUID = 8130234458205350534L;

    public ScriptedSource(DatasourceScript script)
    {
        // Starts a new context whose author is a human, rather than an automatic one.
        this(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), script);
    }

    public ScriptedSource(DataSourceInitializer init, DatasourceScript script)
    {
        super(init);
        _script = script;
    }

    @Override
    public void write(Implementation impl)
    throws OutOfDataError
    {
        Object value = _script.getValue(
            impl.getAssembler().getContextualUserState().dubiousGetBackingUserState());
        // A null script value writes nothing at all. Any other value is encoded with the platform
        // default charset.
        if (value == null) return;
        impl.getAssembler().write(value.toString().getBytes());
    }

    public DatasourceScript getScript()
    {
        return _script;
    }

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext replacementContext)
    {
        // Any pending replacement for a referenced variable source aborts with
        // DataSourceReplacementException, because this class cannot rewrite the script.
        for (DataSource<Implementation> source: getReferences()) {
            if (replacementContext.hasReplacementFor(source)) {
                throw new DataSourceReplacementException(
                    "not implemented for ScriptedSource");
            }
        }
        return this;
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        // Built once and cached. The field is transient, so after deserialization it is null again
        // and gets rebuilt on the next call.
        if (_sources == null) {
            final UserState user = new UserState();
            _script.initUserState(user);
            _sources = new HashSet<DataSource<Implementation>>();
            for (final String variableName: user.getUserVariableNames()) {
                _sources.add(
                    new UserStateSource<Implementation>(
                        DataSourceInitializer.createAutomaticContext(), variableName));
            }
        }
        return _sources;
    }

    @Override
    public String toString()
    {
        return TextFactory.getText("script");
    }

}
