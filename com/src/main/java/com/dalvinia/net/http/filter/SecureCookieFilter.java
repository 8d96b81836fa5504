/*
 * Marks cookie filtering as secure while keeping all other CookieFilter behaviour, with its own
 * description text.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.util.TextFactory;

public class SecureCookieFilter
    extends CookieFilter
{
    @Override
    protected boolean isSecure()
    {
        return true;
    }

    @Override
    public CharSequence getDescription()
    {
        return TextFactory.getText("SecureCookieFilter.description");
    }

    private static final long serialVersionUID = -2033556074415318500L;
}
