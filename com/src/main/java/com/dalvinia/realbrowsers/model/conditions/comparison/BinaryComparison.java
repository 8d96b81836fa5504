/*
 * Contract for testing a string against an expectation and naming that test.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

public interface BinaryComparison
{

    boolean compare(String value, String expectation);

    String getTranslatableString(boolean inverted);
}
