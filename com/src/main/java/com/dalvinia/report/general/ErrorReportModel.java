/*
 * Holds an error message and an optional Throwable for display, exposing the throwable's message
 * and full stack trace as strings.
 */
package com.dalvinia.report.general;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class ErrorReportModel {
  public ErrorReportModel(String message, Throwable e) {
    _message = message;
    _exception = e;
  }
  
  public String getMessage() {
    return _message;
  }
  
  public boolean isExceptionRecorded() {
    if(_exception == null) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Callers must first check isExceptionRecorded, because both this method and getTrace throw
   * NullPointerException when no throwable was given.
   */
  public String getException() {
    return _exception.getMessage();
  }
  
  public String getTrace() {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(buf);
    _exception.printStackTrace(writer);
    // Closing flushes the writer's buffered text into buf; without this, toString could return
    // only part of the trace.
    writer.close();
    return(buf.toString());
  }
  
  String _message;
  Throwable _exception;
}
