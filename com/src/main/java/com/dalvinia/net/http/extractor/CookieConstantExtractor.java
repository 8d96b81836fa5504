/*
 * Sets a named cookie in the cookie jar to a fixed byte value on every call, without reading the
 * response. extractCookies hands off to updateCookie, which looks the cookie up by name, creates
 * it if it is missing, and then overwrites its value and expiration. The name and value are fixed
 * in the constructor, so replaceReferences has nothing to update and returns this.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

public class CookieConstantExtractor extends AbstractCookieProcessor implements Serializable {

    public CookieConstantExtractor(String name,String value) {
        _name=name;
        // The value is converted once, with the platform default charset, and the same bytes are
        // reused on every call.
        _value_bytes=value.getBytes();
    }

    private void updateCookie(HttpRequest req,CookieJar jar,DataSourceAssembler dsa) {
        Cookie cookie=jar.find(_name);
        if(cookie==null) {
            // A new cookie takes its domain from the request, its path is "/", and its value
            // starts as null. It is added to the jar before the value is set below, so a found
            // cookie and a new one are updated the same way.
            cookie=new Cookie(_name,null,getDomainString(req,dsa),"/");
            jar.add(cookie);
            if(_debug_show_extraction) {
                Debug.log.out("CookieConstantExtractor.extractData() - creating new cookie '"+_name+"'");
            }
        }
        cookie.setValue(_value_bytes);
        cookie.setExpiration(-1);
        if(_debug_show_extraction) {
            Debug.log.out("CookieConstantExtractor.extractData() - setting value of cookie '"+_name+"' to '"+new String(_value_bytes)+"'");
        }
    }

    public void extractCookies(HttpRequest req,HttpResponse rsp,CookieJar jar,DataSourceAssembler dsa) {
        updateCookie(req,jar,dsa);
    }

    public int getPriorityClass() {
        return 2;
    }

    /** Gets the description.
      */
    public CharSequence getDescription() {
        return toString();
    }

    public Actor replaceReferences(DataSourceReplacementContext context) {
        return this;
    }

    private final String _name;
    private final byte[] _value_bytes;

    private static final long serialVersionUID=7332297488958709799L;

}
