/*
 * Marks a failed form submission, with a literal message and an optional cause.
 */
package com.dalvinia.realbrowsers.model.exceptions;

public class SubmitFormFailure extends TestcaseFailure
{
    public SubmitFormFailure(String message)
    {
        super(message);
    }

    public SubmitFormFailure(String message, Throwable cause)
    {
        super(message, cause);
    }
}
