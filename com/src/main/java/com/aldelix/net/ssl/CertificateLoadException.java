/*
 * Checked exception that wraps a cause and returns the constructor's message string from
 * getMessage.
 */
package com.aldelix.net.ssl;

public class CertificateLoadException extends Exception
{
  public CertificateLoadException( String message, Throwable exception )
  {
    super(message, exception);
    this._message = message;
  }
  
  public String getMessage()
  {
    return( this._message );
  }
  
  private String _message;
}
