package com.dalvinia.trainer.playback.datasource2;

/**
 * This indicates an inconsistency in the data source tree, not a failure to
 * play back.
 *
 */
public class DataSourceReplacementException extends RuntimeException {

  /**
   * Unchecked, so callers do not have to declare it.
   */
  public DataSourceReplacementException() {
  }

  public DataSourceReplacementException(final String message) {
    super(message);
  }

  public DataSourceReplacementException(final Throwable cause) {
    super(cause);
  }

  public DataSourceReplacementException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
