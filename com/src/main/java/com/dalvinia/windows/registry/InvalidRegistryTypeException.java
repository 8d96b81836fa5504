package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * Thrown in the case that an attempt was made to read a registry parameter as
 * a given type only to find that the value is of a different type.
 */
public class InvalidRegistryTypeException
  extends IOException
{

  private static final long serialVersionUID = -4783705544454030736L;

  /**
   * Always the type actually found in the registry, which lets callers retry the read as that
   * type.
   */
  public final int TYPE;

  public InvalidRegistryTypeException( int type ) {
    super( "Unexpected type: " + toTypeString( type ) );
    TYPE = type;
  }

  public InvalidRegistryTypeException( int expected, int actual ) {
    super( "Expected type: " + toTypeString( expected ) + ", but was " + toTypeString( actual ) );
    TYPE = actual;
  }

  private static String toTypeString( int type ) {
    // For example, 4 is shown as "0x4".
    return "0x" + Integer.toHexString( type );
  }

}
