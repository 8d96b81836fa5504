/*
 * Sets a named cookie from a dataset parameter each time extractData runs, without using the
 * response. extractData finds the cookie in the user state's cookie jar or creates it there. It
 * then reads the parameter's bytes from the user state's parameter provider and stores them as the
 * cookie value. getDependencies reports that same parameter id, wrapped in a
 * DatasetParameterSource, as this actor's only dependency.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.net.Cookie;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/** A small utility extractor allowing cookies to be added to the {@code UserState} without
  * actually using the received response.
  * @see com.dalvinia.trainer.playback.datasource.DatasetParameterSource
  */
public class CookieDatasetExtractor extends AbstractCookieExtractor implements Serializable {

    public CookieDatasetExtractor(String name,ParamID paramid) {
        _name=name;
        _param_id=paramid;
    }

    @Override
    public void extractData(HttpRequest req,HttpResponse rsp,UserState ustate,DataSourceAssembler source) throws OutOfDataError {
        Cookie cookie=ustate.getCookieJar().find(_name);
        if(cookie==null) {
            // A new cookie takes its domain from the request through the assembler and its path is
            // "/". Its value stays null until it is set below.
            cookie=new Cookie(_name,null,getDomainString(req,source),"/");
            ustate.getCookieJar().add(cookie);
            if(_debug_show_extraction) {
                Debug.log.out("CookieDatasetExtractor.extractData() - creating new cookie '"+_name+"'");
            }
        }

        // If this throws OutOfDataError, a cookie created just above stays in the jar with its
        // null value.
        byte[] newvalue=ustate.getParameterProvider().getByteValue(_param_id);
        cookie.setValue(newvalue);
        cookie.setExpiration(-1);
        if(_debug_show_extraction) {
            Debug.log.out("CookieDatasetExtractor.extractData() - setting value of cookie '"+_name+"' to '"+new String(newvalue)+"'");
        }
    }

    /** Gets the description.
      */
    public CharSequence getDescription() {
        return toString();
    }

     @Override
     public Set<DataSource<Http>> getDependencies() {
        // A new source is built on each call, and the returned singleton set cannot be changed.
        return Collections.<DataSource<Http>>singleton(new DatasetParameterSource(DataSourceInitializer.upgradeTag(this),_param_id));
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext<Http> context) {
        // The only fields are a name and a parameter id, with no data source references to
        // replace.
        return this;
    }

    private final String _name;
    private final ParamID _param_id;

    private static final long serialVersionUID=7332297488958709799L;
}
