/*
 * Represents the predefined top-level registry keys as RegistryKey instances with fixed handles
 * that are never closed. Static helpers open keys under the current user through native calls.
 * Equality and hashing go by handle value, so two instances with the same handle compare equal.
 * createReference turns a root into a serializable RootReference built from the same handle.
 */
package com.dalvinia.windows.registry;

import com.aldelix.win32.WindowsServices;
import com.dalvinia.windows.security.AccessToken;

import java.io.IOException;

/**
 * Handle to a root key in the registry.
 */
public final class RegistryRoot
  extends RegistryKey
{

// <editor-fold defaultstate="collapsed" desc="HKEY">

  RegistryRoot( long handle ) {
    super( handle );
  }

  /**
   * Replaces the native close and declares no IOException, so a close in a finally block cannot
   * release the shared static root handles.
   */
  @Override
  public void close() {
    // Root keys are never closed.
  }

  @Override
  public boolean equals( Object obj ) {
    if ( obj instanceof RegistryRoot ) {
      return ( ((RegistryRoot) obj)._handle == this._handle );
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Truncates the handle to an int; for example, 0x80000001L becomes -2147483647.
    return (int) _handle;
  }

  /**
   * Creates a reference to this top-level key.
   * @return Serializable reference to this root.
   */
  public RootReference createReference() {
    return new RootReference( _handle );
  }

  public static final RegistryRoot HKEY_CLASSES_ROOT          = new RegistryRoot( 0x80000000L );
  public static final RegistryRoot HKEY_CURRENT_CONFIG        = new RegistryRoot( 0x80000005L );
  public static final RegistryRoot HKEY_CURRENT_USER          = new RegistryRoot( 0x80000001L );
  public static final RegistryRoot HKEY_DYN_DATA              = new RegistryRoot( 0x80000006L );
  public static final RegistryRoot HKEY_LOCAL_MACHINE         = new RegistryRoot( 0x80000002L );
  public static final RegistryRoot HKEY_PERFORMANCE_DATA      = new RegistryRoot( 0x80000004L );
  public static final RegistryRoot HKEY_PERFORMANCE_NLSTEXT   = new RegistryRoot( 0x80000060L );
  public static final RegistryRoot HKEY_PERFORMANCE_TEXT      = new RegistryRoot( 0x80000050L );
  public static final RegistryRoot HKEY_USERS                 = new RegistryRoot( 0x80000003L );

  static {
    WindowsServices.winInit();
  }

// </editor-fold>

  public native RegistryKey connectRemoteKey( String machine_name )
    throws IOException;

  public static native RegistryKey openRegistryCurrentUser( int access )
    throws IOException;

  public static RegistryKey openRegistryCurrentUserSubKey( String subkey, int access )
    throws IOException
  {
    // READ_CONTROL
    final RegistryKey cu_key = openRegistryCurrentUser( 0x00020000 );
    try {
      return cu_key.openSubKey( subkey, access );
    }
    finally {
      // The parent is closed even when opening the subkey fails. The returned subkey stays open,
      // and the caller must close it.
      cu_key.close();
    }
  }

  public static native RegistryKey openRegistryUserClassesRoot( AccessToken token, int access )
    throws IOException;
}
