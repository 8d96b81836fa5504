package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.filter.BaseFilter;
import com.dalvinia.net.http.filter.FormFieldFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.RequestLineUrlFilter;
import com.dalvinia.net.http.filter.UrlPathSegmentFilter;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

/**
 * Abstract base for all VUState data sources to use.
 */
public abstract class BaseVUDataSource<Implementation extends IDataSourceAssembler> extends AbstractDataSource<Implementation> implements VUStateDataSource<Implementation> {
    public BaseVUDataSource(DataSourceInitializer init) {
        super(init);
    }

    /**
     * The description text is looked up by the simple class name plus ".description", with the
     * format argument substituted in.
     */
    public String toString() {
        return TextFactory.getText(getClass().getSimpleName()+".description",new Object[]{getFormatArgument()});
    }

    protected abstract Object getFormatArgument();

    public byte[] getUrlEncodedValue(ContextualUserStateFacade userState) throws OutOfDataError {
        return URLEncoder.encode(getDecodedValue(userState));
    }

    /** Build a data field that would be used to replace the current field in a particular http filter
     *
     * Null for none!
     */
    public static VUStateDataSource suggestDataFieldFor(HttpFilter filter) {
        // try from the existing filter
        if(filter instanceof FormFieldFilter) {
            VUStateDataSource df=((FormFieldFilter )filter).getSource();
            if(df!=null) return df;
        }

        DataSourceInitializer init=DataSourceInitializer.upgradeTag(filter.getTag());

        // try from variable name set
        String variable=filter.getVariableName();
        if(variable!=null) {
            return (VUStateDataSource)(new UserStateSource(init,variable));
        }

        // try from existing parameters
        ParamID pid=null;
        try {
            // Only BaseFilter subclasses carry a parameter ID. Other filters fall through to the
            // cookie checks.
            pid=((BaseFilter )filter).getParamID();
        } catch(ClassCastException x) {}

        if(pid!=null) return (VUStateDataSource)new DatasetParameterSource(pid);

        // try from cookie
        byte[] cookie_name=null;
        if(filter instanceof RequestLineUrlFilter) {
            cookie_name=((RequestLineUrlFilter )filter).getCookieName();
        } else if(filter instanceof UrlPathSegmentFilter) {
            cookie_name=((UrlPathSegmentFilter )filter).getCookieName();
        }

        if(cookie_name!=null) return (VUStateDataSource)new CookieValueSource(init,cookie_name);

        // hard-coded URL parts
        if(filter instanceof UrlPathSegmentFilter) {
            if(((UrlPathSegmentFilter )filter).getConstant()!=null) {
                return (VUStateDataSource)new FixedValueSource<>(((UrlPathSegmentFilter )filter).getConstant());
            }
        }

        return null; // none found!
    }

    /** Return the description of the data field that this existing filter would migrate to, if filter is migrated.
     *
     * Return null is no field would be suggested.
     */
    public static CharSequence suggestDataFieldDescriptionFor(HttpFilter filter,boolean url_encoded) {
        VUStateDataSource df=suggestDataFieldFor(filter);
        if(df==null) return null;
        if(url_encoded) {
            return TextFactory.getText("BaseVUDataSource.url_encoded",new Object[]{df});
        } else {
            return df.toString();
        }
    }

    public void write(Implementation ctx) throws OutOfDataError {
        // Writes the decoded value, not the encoded one, and takes the user state from the
        // assembler.
        ctx.getAssembler().write(getDecodedValue(ctx.getAssembler().getContextualUserState()));
	}

    private static final long serialVersionUID = 8991847903607312020L;
}
