/*
 * Exception that carries the FieldFacade, readable through getField; its constructor passes no
 * message or cause to the superclass.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

@SuppressWarnings("serial")
public class DataSourceReplacementTreeConflictException extends DataSourceReplacementException {

  public DataSourceReplacementTreeConflictException(final FieldFacade field) {
    _field = field;
  }

  public FieldFacade getField() {
    return _field;
  }

  private final FieldFacade _field;
} /* DataSourceReplacementTreeConflictException */
