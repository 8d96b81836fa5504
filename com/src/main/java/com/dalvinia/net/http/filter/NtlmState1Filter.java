/*
 * Blocks the legacy NTLM state-1 step: resolving a request always throws OutOfDataError, while the
 * filter can still be converted into an NTLM state-1 data source built from its ParamID. It holds
 * no state beyond what the superclass keeps from the constructor, and it never supplies an
 * identity.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.SetParameters;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.NtlmState1DataSource;

import java.util.Map;

/**
* Special-purpose filter which implements support for NTLM state-1 messages.
*/
public class NtlmState1Filter
    extends AuthorizationHeaderFilter
    implements NtlmActor
{
    public NtlmState1Filter( ParamID id, int priority )
    {
        super(id,priority);
    }

    //=====================================================================
    public byte[] resolveFilter( HttpMessage source_http_message,
                                 UserState user_state,
                                 NetworkContext network_context,
                                 FilterMap filter_map,
                                 FilterDataBuffer filter_data_buffer,
                                 FilterTarget target )
        throws OutOfDataError
    {
        // Every call ends here, so a request mapped to this filter cannot be resolved and the
        // playback step reports running out of data instead of sending a header.
        throw new OutOfDataError("Legacy NTLM no longer supported");
    }

    @Override
    public DataSource convertToDataSource(byte[] data, int offset, int length)
    {
        // The data, offset and length arguments are ignored; the source is built only from the
        // upgraded tag of this filter and a parameter source over its ParamID.
        return new NtlmState1DataSource(DataSourceInitializer.upgradeTag(this),new DatasetParameterSource(getParamID())); 
    }
    
    @Override
    public Identity createIdentity(SetParameters params, Map<ParamID,Identity> identities) 
    {
        // Returning null means this filter contributes no identity to the identities map.
        return null;
    }

    static final long serialVersionUID = -8538411465528733025L;
}
