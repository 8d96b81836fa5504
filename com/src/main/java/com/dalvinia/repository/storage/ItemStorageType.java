package com.dalvinia.repository.storage;

/**
 * Recorded in each index entry; it decides how a stored item file is read back.
 */
public enum ItemStorageType {
  /**
   * A vanilla byte array
   */
  BYTES,
  /**
   * A serializable Java object
   */
  OBJECT
}
