package com.dalvinia.javascript;

import com.dalvinia.javascript.wrappers.JswResponse;
import com.dalvinia.javascript.wrappers.JswUserState;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

/**
 * This VU script contains the javascript for a specific {@link JavaScriptExtractor}. You set the
 * script text once, and then can {@link #extract(HttpResponse, UserState)} as often as you like with
 * any number of different {@link UserState user states} and {@link HttpResponse http responses} to
 * get the values from the script.
 * 
 */
public class ExtractorScript extends VUScript implements Serializable {

    /**
     * Create a Script without a name or script text. Such a script has no text for
     * {@link #getScriptText()} or {@link #extract(HttpResponse, UserState)} to work with.
     */
    protected ExtractorScript() {
        // don't know who we are
    }

    /**
     * Create a ExctractorScript with the given name and <code>extract</code> function text.
     */
    public ExtractorScript(String name, String scriptText) {
        // The script text must define an extract function taking the response and the user state,
        // in that order.
        super(name, scriptText);
    }

    /**
     * Call this scripts extract(...) function with the given http response and user state as
     * parameters.
     * 
     * @param response The HTTP response that will be passed to the extract(...) function.
     * @param userState The user state that will be passed to the extract(...) function.
     * @return The object returned by the extract(...) function in this script.
     * @throws RuntimeException if there is a problem with the script.
     */
    public Object extract(HttpResponse response, UserState userState) {
        // A new wrapper is made on every call, so the script cannot keep state through the
        // argument objects between calls.
        return callFunction("extract", new Object[] { new JswResponse(response), //$NON-NLS-1$
                new JswUserState(userState) });
    }

    static final long serialVersionUID = 6817805126861541916L;
}
