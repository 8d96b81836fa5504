package com.dalvinia.privilege;

/**
 * Outcome of the background validation of a licence (LicenseValidator2).
 */
public enum ValidationStatus
{
   /** not validated yet */
   UNKNOWN,
   /**
    * the validation accepted the licence
    */
   VALID,
   /** the validation refused the licence */
   INVALID
}
