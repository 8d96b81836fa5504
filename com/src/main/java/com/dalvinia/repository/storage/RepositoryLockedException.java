package com.dalvinia.repository.storage;

import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;

/**
 * Exception that indicates that a repository file cannot be locked, possibly
 * because another instance of Load Tester is already using it.
 */
public class RepositoryLockedException extends IOException {
  private static final long serialVersionUID = -3665482178119100771L;
  
  public RepositoryLockedException() {
    // Resolves to the only one-argument constructor, so the cause is null.
    this(null);
  }
  
  /**
   * Extends IOException so callers that handle I/O errors also receive a lock failure.
   */
  public RepositoryLockedException(OverlappingFileLockException e) {
    super("Repository is locked, probably by another instance of Load Tester",
      e);
  }
}
