/*
 * Offers three string tests of a value against an expectation. Each constant also builds a text
 * key that picks normal or inverted wording.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.aldelix.util.TextFactory;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public enum BinaryComparisons implements BinaryComparison
{
    EQUAL,
    CONTAINS,
    MATCHES_REGEX;

    @Override
    public boolean compare(String value, String expectation)
    {

        switch (this)
        {
            case EQUAL:
                // Neither argument may be null: a null value throws here and in the cases below.
                return value.equals(expectation);

            case CONTAINS:
                return value.contains(expectation);

            case MATCHES_REGEX:
                try
                {
                    // The expectation is the pattern, and it must match the whole value, not a
                    // substring. A malformed pattern counts as no match instead of throwing.
                    return Pattern.matches(expectation, value);
                }
                catch (PatternSyntaxException e)
                {
                    return false;
                }
        }

        // Reached only if a constant is added without a matching case above.
        throw new RuntimeException("Unreachable code.");
    }

    @Override
    public String getTranslatableString(boolean inverted)
    {
        // The key joins the constant name and the flag, so CONTAINS inverted gives
        // BinaryComparisons.CONTAINS.true.
        return TextFactory.getText("BinaryComparisons." + toString() + "." + inverted);
    }

}
