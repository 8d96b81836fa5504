package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;

/**
 * Base class for {@link ElementLocator}s.
 */
public abstract class BaseLocator
    implements ElementLocatorWithSingleDatasource
{
    /**
     * When value is null the description falls back to the datasource's own text, so callers
     * without a resolved value still get a readable description. The message key is built from the
     * runtime class's simple name plus ".description".
     */
    public String getDescription (String value)
    { 
        if (value == null)
            value = getDatasource().toString();
        return TextFactory.getText(getClass().getSimpleName()+".description", new Object[]{value});
    }
    
    private static final long serialVersionUID = -3022228788742520186L;
    
    /*
     * Hook for escaping text placed into XPath queries; currently returns
     *  the text unchanged.
     */
    public static String escapeForXPath (String text)
    {
        // Text passes into XPath literals unchanged, so every caller builds its quoting around the
        // raw value.
        return text;
    }

    /**
     * Quotes text as an XPath string literal, so that an apostrophe or double quote in it still
     * gives a valid XPath.
     */
    public static String xpathLiteral (String text)
    {
        if (text.indexOf('\'') < 0)
            return "'" + text + "'";
        if (text.indexOf('"') < 0)
            return "\"" + text + "\"";
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }
}
