/*
 * Supplies a value looked up from the user's dataset parameter provider under one fixed parameter
 * id. The description shows that id.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

/**
 * Provide a user value by looking up the value from the dataset
 */
public class DatasetParameterSource<Implementation extends IDataSourceAssembler> extends BaseVUDataSource<Implementation> {
    public DatasetParameterSource(ParamID param) {
        // Without an initializer, a new context is created and attributed to a human author.
        this(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()),param);
    }
    
	public DatasetParameterSource(DataSourceInitializer init,ParamID param) {
		super(init);
		
		// A null id is refused at construction, so every lookup below can rely on _param.
		if(param==null) throw new NullPointerException();
		_param=param;
	}

    protected Object getFormatArgument() {return _param;}

	@SuppressWarnings({"deprecation"})
    public byte[] getUrlEncodedValue(UserState user) throws OutOfDataError {
		return user.getParameterProvider().getEncodedValue(_param);
	}

	public byte[] getDecodedValue(ContextualUserStateFacade user) throws OutOfDataError {
		return user.dubiousGetBackingUserState().getParameterProvider().getByteValue(_param);
	}
	
	public ParamID getParamID() {return _param;}
	
	/**
	 * The description is the localized Dataset label followed by the parameter id.
	 */
	public String toString() {return TextFactory.getText("Dataset")+" "+getFormatArgument();}
	
	private final ParamID _param;

    private static final long serialVersionUID = 2377113184403948415L;
}
