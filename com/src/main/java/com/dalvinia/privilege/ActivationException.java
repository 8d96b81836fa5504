package com.dalvinia.privilege;

/**
 * Exception indicating the problems with communication to the activation
 * server, when trying to acquire or deactivate a license.
 * 
 *
 */
public class ActivationException extends LicenseException
{
   /**
    * For serialization
    */
   private static final long serialVersionUID = -4387234629485293854L;
   
   /**
    * Raised for communication failures with the activation server while activating or deactivating
    * a license.
    */
   public ActivationException() {
      super();
   }

   public ActivationException(String message) {
      super(message);
   }

   public ActivationException(Throwable cause) {
      super(cause);
   }

   public ActivationException(String message, Throwable cause) {
      super(message, cause);
   }
}
