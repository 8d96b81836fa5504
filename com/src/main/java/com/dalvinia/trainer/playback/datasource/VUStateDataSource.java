package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

/**
 * Sources whose bytes depend on the current virtual user's variables, so they are read per user
 * state rather than held as a constant.
 */
public interface VUStateDataSource<Implementation> extends Serializable, DataSource<Implementation>
{
    /**
     * Retrieves the URL encoded binary data that is to be inserted into the stream by this field.
     *
     * @param userState The current user variables.
     *
     * @return Data to be inserted or null if this data can only be generated as a string.
     *
     * @throws OutOfDataError The data is not available.
     */
    @Deprecated byte[] getUrlEncodedValue(ContextualUserStateFacade userState)
        throws OutOfDataError;

    /**
     * Retrieves the raw binary content of the field.
     *
     * @param userState The current user variables.
     *
     * @return Data to be inserted or null if this data can only be generated as a string.
     *
     * @throws OutOfDataError The data is not available.
     */
    byte[] getDecodedValue(ContextualUserStateFacade userState)
        throws OutOfDataError;
}
