/*
 * Base for data sources whose value does not depend on user state. Subclasses supply a single
 * no-argument getDecodedValue, and the URL-encoded form and both context-taking variants derive
 * from it, ignoring the context passed in.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

public abstract class AbstractStatelessDataSource<Implementation extends IDataSourceAssembler> extends BaseVUDataSource<Implementation> {
    public AbstractStatelessDataSource(DataSourceInitializer initializer) {
        super(initializer);
    }

    public abstract byte[] getDecodedValue();

    public byte[] getUrlEncodedValue() {
        return URLEncoder.encode(getDecodedValue());
    }

    public byte[] getDecodedValue(ContextualUserStateFacade ctx) {
        return getDecodedValue();
    }

    public byte[] getUrlEncodedValue(ContextualUserStateFacade ctx) {
        return getUrlEncodedValue();
    }

    private static final long serialVersionUID = 217336187261481384L;
}
