/*
 * Holds four data sources for username, password, domain and workstation, any of which may be
 * null. They can be given directly, built from dataset parameter names, or taken from a map keyed
 * by identity field; the other constructors pass through the first. replaceReferences rebuilds
 * every non-null source into a new identity, and hasProContent reports whether any source is not a
 * constant.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.DataSet;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;
import java.util.Map;

/** An identity whose fields are each supplied by a data source.
 */
public class SimpleIdentity implements Identity, Serializable
{
  public SimpleIdentity(DataSource username, DataSource password, DataSource domain, DataSource workstation)
  { _username_source = username;
    _password_source = password;
    _domain_source = domain;
    _workstation_source = workstation;
  }
  
  /**
   * A null parameter name gives a null source for that field; other names are resolved to
   * parameter IDs through the data set.
   */
  public SimpleIdentity(DataSourceInitializer init, DataSet set, String username, String password, String domain, String workstation)
  { this(toDataSource(init, set, username),
         toDataSource(init, set, password),
         toDataSource(init, set, domain),
         toDataSource(init, set, workstation));
  }
  
  private static DatasetParameterSource toDataSource(DataSourceInitializer init, DataSet set, String param_name)
  { if(param_name==null)
      return null;
    return new DatasetParameterSource(init, set.getParamID(param_name));
  }
  
  /**
   * Fields missing from the map become null sources, because Map.get returns null for absent keys.
   */
  public SimpleIdentity(Map<IdentityField,? extends DataSource> fields)
  { this(fields.get(IdentityField.USERNAME),
         fields.get(IdentityField.PASSWORD),
         fields.get(IdentityField.DOMAIN),
         fields.get(IdentityField.WORKSTATION));
  }
  
  private final DataSource _username_source;
  private final DataSource _password_source;
  private final DataSource _domain_source;
  private final DataSource _workstation_source;
  
  @Override public DataSource getUsernameSource()
  { return _username_source; }

  @Override
  public DataSource getPasswordSource()
  { return _password_source; }

  @Override
  public DataSource getDomainSource()
  { return _domain_source; }
  
  @Override public DataSource getWorkstationSource()
  { return _workstation_source; }

  /**
   * Null sources stay null, and a new identity is returned, so this instance is left as it was.
   */
  @Override public Identity replaceReferences(DataSourceReplacementContext context)
  { return new SimpleIdentity(_username_source==null?null:_username_source.replaceReferences(context),
                              _password_source==null?null:_password_source.replaceReferences(context),
                              _domain_source==null?null:_domain_source.replaceReferences(context),
                              _workstation_source==null?null:_workstation_source.replaceReferences(context));
  }

  /**
   * Returns true at the first source that is not a ConstantDataSource; if every mapped source is
   * constant, or none is mapped, it returns false.
   */
  @Override public boolean hasProContent()
  { for(DataSource ds : IdentityField.mapFields(this).values())
	  if(!(ds instanceof ConstantDataSource))
		return true;
    return false;
  }
  
  private static final long serialVersionUID = 5916942208663265441L;
}
