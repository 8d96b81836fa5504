package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;

/**
 * Proxy that represents a missing parameter. This type is used when capturing
 * values so that the operation if restoring the capturing value can be chained
 * together irrespective of whether the parameter existed to begin with.
 */
public class MissingParameterValue
  extends CachedParameterValue<Object>
  implements Serializable
{

  private static final long serialVersionUID = 1L;

  public MissingParameterValue( RegistryReference key, String param_name ) {
    super( key, param_name );
  }

  @Override
  public Object getCachedValue() {
    return null;
  }

  @Override
  protected void restoreValue( RegistryKey key )
    throws IOException
  {
    // Restoring "missing" means deleting the value. A value that no longer exists does not cause
    // an error here.
    key.deleteValue( _param_name );
  }

} // MissingParameterValue
