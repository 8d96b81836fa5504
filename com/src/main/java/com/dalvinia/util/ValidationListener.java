package com.dalvinia.util;

/**
 * Interface to receive notifications on validation of user entered text
 *
 */
public interface ValidationListener
{
    /**
     * called when validation fails
     *
     * @param subject target of the failed validation
     * @param reason why the validation failed
     */
   public void validationFailed (Object subject, String reason);

    /**
     * called when validation succeeds
     */
   public void validationSucceeded ();
}
