/*
 * Describes the legacy NTLM state-2 step through three ParamIDs for user, password and domain plus
 * an extractor, but resolving a request always throws OutOfDataError. The ParamIDs drive isUsing
 * and are turned into data sources, either as one NtlmState2DataSource or as a SimpleIdentity.
 * Both conversions share one DataSourceInitializer upgraded from this filter, so all parts of a
 * result carry the same tag.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.SetParameters;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.net.http.extractor.NtlmExtractor;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.NtlmState2DataSource;

import java.util.Map;

/**
* Special-purpose filter which implements support for NTLM state-2 messages.
*/
public class NtlmState2Filter
    extends AuthorizationHeaderFilter
    implements NtlmActor
{
    public NtlmState2Filter( ParamID param_id_user,
                             ParamID param_id_passwd,
                             ParamID param_id_domain,
                             NtlmExtractor extractor,
                             int priority )
    {
        // The user ParamID goes to the superclass and is read back below as _param_id; the
        // password and domain ids are kept only here.
        super(param_id_user,priority);
        _param_id_passwd = param_id_passwd;
        _param_id_domain = param_id_domain;
        _extractor = extractor;        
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
        // Resolution is refused for every message, whatever ids and extractor were configured.
        throw new OutOfDataError("Legacy NTLM no longer supported");
    }

    //=====================================================================
    @Override
    public boolean isUsing( DataSet data_set )
    {
        // A data set counts as used if any one of the three ids draws on it; each id may be null
        // and is then skipped, so a filter with no ids reports false.
        if ( _param_id != null && _param_id.usesDataSet(data_set) )
        {
            return true;
        }

        if ( _param_id_domain != null && _param_id_domain.usesDataSet(data_set) )
        {
            return true;
        }

        if ( _param_id_passwd != null && _param_id_passwd.usesDataSet(data_set) )
        {
            return true;
        }

        return false;
    }

    @Override
    public DataSource convertToDataSource(byte[] data, int offset, int length)
    {
        // One initializer is shared by the outer source and all four inner sources so they are
        // linked to the same upgraded tag.
        DataSourceInitializer dsi = DataSourceInitializer.upgradeTag(this);
        return 
          new NtlmState2DataSource(dsi,
                                   new UserStateSource<>(dsi,_extractor.getNtlmIdentifier()),
                                   new DatasetParameterSource(dsi,_param_id),
                                   new DatasetParameterSource(dsi,_param_id_passwd),
                                   new DatasetParameterSource(dsi,_param_id_domain)); 
    }

    @Override
    public Identity createIdentity(SetParameters params, Map<ParamID,Identity> identities) 
    {
        DataSourceInitializer dsi = DataSourceInitializer.upgradeTag(this);
        // The fourth identity component is always null here, and any id left null becomes a null
        // source through toDataSource rather than a parameter source.
        return new SimpleIdentity(toDataSource(dsi,_param_id),
                                  toDataSource(dsi,_param_id_passwd),
                                  toDataSource(dsi,_param_id_domain),null);
    }
    
    /**
     * Returns null for a null id, so an unset password or domain yields a missing component
     * instead of a source over nothing.
     */
    private static DatasetParameterSource toDataSource(DataSourceInitializer dsi, ParamID id)
    {
        if (id==null) return null;
        return new DatasetParameterSource(dsi,id);
    }
    
    /**
     * Supplies the NTLM identifier for the user-state source in convertToDataSource.
     */
    private NtlmExtractor _extractor;
    private ParamID _param_id_passwd;
    private ParamID _param_id_domain;
    static final long serialVersionUID = -8538411465528733025L;    
}
