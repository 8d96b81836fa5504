package com.aldelix.trainer.model;

public class AuthenticationError extends PlaybackError {

   private static final long serialVersionUID = 769648523144706492L;

   /**
    * The exception's message becomes the error text and the exception itself is kept for detail; a
    * null exception fails here.
    */
   public AuthenticationError(long lTimeStamp, Exception exception, int iMetricSetId) {
      super(lTimeStamp, exception.getMessage(), iMetricSetId);
   
      setException(exception);
   }
}
