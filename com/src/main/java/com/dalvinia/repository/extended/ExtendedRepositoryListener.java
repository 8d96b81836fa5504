package com.dalvinia.repository.extended;

import com.dalvinia.repository.RepositoryListener;

/**
 * Adds a failure callback to the usual RepositoryListener events.
 */
public interface ExtendedRepositoryListener extends RepositoryListener
{
  /**
   * Something happened to cause an unexpected failure.
   */
  public void failureOccurred(ExtendedWptRepository source, ExtendedWptRepository.FailureOperation op);
}
