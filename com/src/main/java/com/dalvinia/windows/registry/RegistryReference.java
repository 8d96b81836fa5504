package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;

/**
 * Serializable so a captured value can be carried and reopened later. Each openKey returns a fresh
 * key that the caller must close.
 */
public interface RegistryReference
  extends Serializable
{

  /**
   * Opens the key referenced by this object for the desired access.
   * @param desired_access Access desired when opening the key
   * @return Registry key if available
   * @throws IOException If key was not available or desired access could not be reached.
   */
  public RegistryKey openKey( int desired_access )
    throws IOException;

}
