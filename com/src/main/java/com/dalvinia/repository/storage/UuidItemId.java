/*
 * Identifies an item by a UUID, random by default. Equality and hash code come from the UUID
 * alone, so an id rebuilt from a file name matches the one used to create it, and asString gives
 * the canonical text used as that file name.
 */
package com.dalvinia.repository.storage;

import com.dalvinia.repository.RepositoryItemID;

import java.io.Serializable;
import java.util.UUID;

public class UuidItemId implements RepositoryItemID, Serializable {

  public UuidItemId() {
    _item_id = UUID.randomUUID();
  }
  
  public UuidItemId( UUID item_id ) {
    _item_id = item_id;
  }
  
  @Override
  public String asString() {
    return _item_id.toString();
  }
  
  @Override
  public int hashCode() {
    return _item_id.hashCode();
  }
  
  @Override
  public String toString() {
    return _item_id.toString();
  }
  
  @Override
  public boolean equals(Object other) {
    if ( other instanceof UuidItemId )
      return _item_id.equals( ((UuidItemId) other )._item_id );
    else return false;
  }

  //
  // Data members
  //

  private final UUID _item_id;

  private static final long serialVersionUID = -7717066347988351009L;
}
