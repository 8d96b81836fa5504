package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;
import com.dalvinia.util.Utils;

/***
 * Inserts the value of a variable.
 */
public class UserStateSource<Implementation extends IDataSourceAssembler>
    extends BaseVUDataSource<Implementation>
    implements DataSource<Implementation>
{

    /***
     * Creates a new user state source.
     *
     * @param f Source for data values.
     * @param name Variable name to look up.
     */
    public UserStateSource(DataSourceInitializer f, String name)
    {
        // The name is not checked here; a missing variable only shows up when the value is read.
        super(f);
        _variable_name = name;
    }

    @Deprecated
    @Override
    public byte[] getUrlEncodedValue(ContextualUserStateFacade f) throws OutOfDataError
    {
        // Reads the encoded form straight from the backing user state rather than through the
        // contextual facade.
        return f.dubiousGetBackingUserState().getEncodedVariable(_variable_name);
    }

    /***
     * Retrieves the data from the variable.
     *
     * @param f User state object to use for the values.
     *
     * @return Binary data for the value.
     *
     * @throws OutOfDataError Variable does not exist.
     */
    @Deprecated
    @Override
    public byte[] getDecodedValue(ContextualUserStateFacade f) throws OutOfDataError
    {
        // Throws OutOfDataError when the variable is not present in the user state.
        return f.getUserVariable(_variable_name).getValue();
    }

    @Override
    protected Object getFormatArgument()
    {
        return _variable_name;
    }

    public String getVariableName() {
		return _variable_name;
	}

	@Override
    public String toString()
    {
        return TextFactory.getText("User_Variable") + " " + getFormatArgument();
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof UserStateSource))
        {
            return false;
        }
        UserStateSource<?> test = (UserStateSource<?>)o;
        // Equality depends only on the variable name, so two sources that name the same variable
        // are interchangeable.
        return Utils.equal(_variable_name, test._variable_name);
    }

    @Override
    public int hashCode()
    {
        // Hash of the name is mixed with a constant so it differs from a plain hash of the same
        // string, and it stays consistent with equals.
        return Utils.lookupHash(_variable_name) ^ 0x000CB9E5;
    }

	/**
	 * Looks up the user state value by variable name.
	 */
	protected final String _variable_name;

	@Override
	public void write(Implementation output) throws OutOfDataError {
		// Looks the variable up at write time, so each write sees the current value in the
		// assembler's user state.
		output.getAssembler().write(output.getAssembler().getContextualUserState().getUserVariable(_variable_name).getValue());
	}

    private static final long serialVersionUID = -1407352813681492860L;

    public static UserStateSource testSource(String namedParameter) {
		return new UserStateSource<>(DataSourceInitializer.noFurtherContext(), namedParameter);
	}
}
