package com.dalvinia.util;

import java.util.regex.Pattern;

public abstract class RegEx
{
    /**
     * Creates a pattern that validates a single e-mail address.
     */
    public static Pattern createEmailSingleGlobalAddressValidator()
    {
        // Build the character class of allowed domain name characters.
        final String valid_chars = "[^\\Q()<>@,;:.\\/[]\\E\\s\\p{Cntrl}]";

        // Combine those to create the whole domain name validation.
        final String valid_domain_chars = "[" + valid_chars + "\\.]";

        // This will match things like user@example.org
        final Pattern PATTERN = Pattern.compile(valid_domain_chars + "+@" + valid_chars+"+\\."+valid_domain_chars+"+");
        // A new Pattern is compiled on each call.
        return PATTERN;
    }

}
