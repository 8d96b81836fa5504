/*
 * Supplies a value read from the current user's cookie jar under one fixed cookie name, and fails
 * with MissingCookieError when that cookie has no value.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingCookieError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.Collection;
import java.util.Collections;

/**
 * Provide user values as assigned to cookie name
 */
public class CookieValueSource extends BaseVUDataSource implements CookieSource {
    public CookieValueSource(DataSourceInitializer init,String cookie_name) {
        // The String form converts the name with the platform default charset; the byte form
        // stores the given array without copying it.
        this(init,cookie_name.getBytes());
    }

    public CookieValueSource(DataSourceInitializer init,byte[] cookie_name) {
        super(init);

        _cookie_name=cookie_name;
    }

    public String getCookieName() {return new String(_cookie_name);}

    public byte[] getDecodedValue(ContextualUserStateFacade context) throws OutOfDataError {
        // A null value becomes MissingCookieError naming the cookie, so this method never returns
        // null.
        byte[] value=context.dubiousGetBackingUserState().getCookieJar().peekValue(_cookie_name);
        if(value==null) throw new MissingCookieError(new String(_cookie_name));
        return value;
    }

    public Collection<Cookie> getDependantCookies(CookieJar jar) {
        // Reports the named cookie as the only dependency, or an empty set when the jar lacks it.
        Cookie c=jar.findCookieByName(_cookie_name);
        if(c==null) return Collections.emptySet();
        else return Collections.singleton(c);
    }

    protected Object getFormatArgument() {return new String(_cookie_name);}

    /**
     * Overrides the base description with the cookie text key, passing the name as its argument.
     */
    public String toString() {return TextFactory.getText("Cookie_X_value",new Object[]{getFormatArgument()});}

    private final byte[] _cookie_name;

    private static final long serialVersionUID = -5443089350866033596L;
}
