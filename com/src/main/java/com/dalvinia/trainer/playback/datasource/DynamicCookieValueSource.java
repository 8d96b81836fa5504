/*
 * Supplies the value of the first cookie in the user's jar whose name matches a regular
 * expression. Value lookup and dependency reporting share one search, so both pick the same
 * cookie.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingCookieError;
import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Provide user values as assigned to cookie names that map to a regular expression
 */
public class DynamicCookieValueSource extends BaseVUDataSource implements CookieSource {
    public DynamicCookieValueSource(DataSourceInitializer init,Pattern cpattern) {
        super(init);

        if(cpattern==null) throw new NullPointerException("name");
        _cookie_name_match=cpattern;
    }

    private Cookie findCookie(CookieJar jar) {

        // Cookies are scanned in jar index order and those with a null value are skipped. The
        // whole name must match, so SESS.* accepts SESSID but not XSESSID; names are decoded with
        // the default charset.
        for(int i=0;i<jar.getTotalCookies();++i) {
            Cookie c=jar.getCookie(i);
            if(c.getValue()==null) continue;

            if(_cookie_name_match.matcher(new String(c.getName())).matches()) return c;
        }
        return null;
    }

    public byte[] getDecodedValue(ContextualUserStateFacade context) throws OutOfDataError {
        Cookie c=findCookie(context.dubiousGetBackingUserState().getCookieJar());
        // The error carries the pattern text, since there is no fixed cookie name to report.
        if(c==null) throw new MissingCookieError(_cookie_name_match.pattern());

        return c.getValue();
    }

    public Collection<Cookie> getDependantCookies(CookieJar jar) {
        Cookie c=findCookie(jar);
        if(c==null) return Collections.emptySet();
        else return Collections.singleton(c);
    }

    /**
     * The Pattern itself is the format argument, so the description shows its source text through
     * Pattern.toString.
     */
    protected Object getFormatArgument() {return _cookie_name_match;}

    private final Pattern _cookie_name_match;

    private static final long serialVersionUID = -2026817595007261337L;
}
