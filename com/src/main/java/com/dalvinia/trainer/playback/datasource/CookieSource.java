package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;

import java.util.Collection;

/**
 * A cookie source must implement this interface, so it can identify
 * which cookies it's value comes from.
 */
public interface CookieSource extends VUStateDataSource {
    /** Return a collection of the cookies needed to populate this dataSource
     */
    public Collection<Cookie> getDependantCookies(CookieJar jar);
}
