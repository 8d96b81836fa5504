package com.dalvinia.privilege;

/**
 * Exception indicating that an unique machine identifier could not be
 * obtained.
 * 
 *
 */
public class IdentifierLookupException extends Exception
{
   /**
    * For serialization
    */
   private static final long serialVersionUID = 8951226673972089645L;

   /**
    * Thrown when no unique machine identifier could be obtained.
    */
   public IdentifierLookupException(String message) {
      super(message);
   }
   
   public IdentifierLookupException(Throwable cause) {
      super(cause);
   }
   
   public IdentifierLookupException(String message, Throwable cause) {
      super(message, cause);
   }
}
