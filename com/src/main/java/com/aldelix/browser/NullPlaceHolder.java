package com.aldelix.browser;

/**
 * Key of a line of a Mozilla preferences file that is not a preference (a comment, a blank line);
 * each instance is a key of its own, so such lines keep their place and are written back as they
 * were.
 */
public class NullPlaceHolder
{
}
