package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * Representation of a reference to the current user in a manner that can
 * be serialized.
 */
public final class CurrentUserReference
  implements RegistryReference
{

  private static final long serialVersionUID = -7257126416186038796L;


  @Override
  public RegistryKey openKey( int access )
    throws IOException
  {
    return RegistryRoot.openRegistryCurrentUser( access );
  }

  @Override
  public int hashCode() {
    // Every instance refers to the same key and is equal to every other, so the hash depends on
    // the class only.
    return Integer.rotateLeft( getClass().hashCode(), 1 );
  }

  @Override
  public boolean equals( Object obj ) {
    return ( obj instanceof CurrentUserReference );
  }

}
