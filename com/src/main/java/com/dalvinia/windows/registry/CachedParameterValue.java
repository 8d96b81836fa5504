package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * An immutable snapshot of a named registry value. The details of how the
 * original value is stored and restored is left up to concrete implementations.
 * @param <J> Type of value held by the wrapped registry parameter.
 */
public abstract class CachedParameterValue<J>
  implements Serializable
{

  private static final long serialVersionUID = 1L;

  protected final RegistryReference _reference;
  protected final String            _param_name;

  public CachedParameterValue( RegistryReference ref, String param_name ) {
    // Both arguments are required so that restoreValue can always reopen the key and name the
    // value.
    if ( null == ref ) throw new NullPointerException( "key" );
      _reference = ref;
    if ( null == param_name ) throw new NullPointerException( "parameter name" );
      _param_name = param_name;
  }

  public String getParameterName() {
    return _param_name;
  }


  public abstract J getCachedValue();

  /**
   * Restores the value that was originally cached.
   * @throws IOException On error with attempts to retrieve the original value.
   */
  public void restoreValue()
    throws IOException
  {
    // Only set-value access is requested, which covers both writing and deleting the value.
    final RegistryKey key = _reference.openKey( RegistryKey.KEY_SET_VALUE );
    try {
      restoreValue( key );
    }
    finally {
      // Closed even when the restore fails, so the native handle is always released.
      key.close();
    }
  } // restoreValue

  protected abstract void restoreValue( RegistryKey key )
    throws IOException;

  public static CachedParameterValue<?> captureValue( RegistryReference root,
                                                      RegistryKey       key,
                                                      String            param_name,
                                                      RegistryType<?>   guessed_type )
    throws IOException
  {
    // Starts with the caller's guess. On a type mismatch it retries with the type the exception
    // reports, so normally it takes at most one retry. If the stored type keeps disagreeing, it
    // loops.
    RegistryType<?> type = guessed_type;
    while ( true ) {
      try {
        return StandardCachedParameterValue
          .readAndCaptureStoredValue( root, key, param_name, type );
      }
      catch( InvalidRegistryTypeException ex ) {
        type = RegistryType.fromNativeType( ex.TYPE );
      }
      catch( NoSuchElementException ex ) {
        // An absent value is captured too, so that restoring it deletes whatever was written
        // later.
        return new MissingParameterValue( root, param_name );
      }
    } // while
  }

}
