package com.dalvinia.javascript;

import com.dalvinia.javascript.wrappers.JswUserState;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

/**
 * This VU script contains the javascript for a specific {@link JavaScriptDataSource}. You set the
 * script text once, and then can {@link #getValue(UserState)} as often as you like with any number
 * of different {@link UserState user states} to get the values from the script for those user
 * states.
 * 
 */
public class DatasourceScript extends VUScript implements Serializable {

    /**
     * Create a datasource script without a name or script text. Such a script has no text for
     * {@link #getScriptText()} or {@link #getValue(UserState)} to work with.
     */
    protected DatasourceScript() {
        // don't know our name or text
    }

    /**
     * Create a DatasourceScript with the give name and <code>getValue</code> function text.
     */
    public DatasourceScript(String name, String scriptText) {
        // The script text must define a getValue function; it is looked up and cached on first
        // call.
        super(name, scriptText);
    }

    /**
     * Get the result of this scripts getValue(...) function using the given UserState.
     * 
     * @return The value of the getValue(...) function in the script.
     * @throws RuntimeException if there is a problem with the script.
     */
    public Object getValue(UserState userState) {
        // The user state is wrapped so the script sees it through the wrapper API, not the raw
        // Java object. Script errors surface as runtime exceptions.
        return callFunction("getValue", new Object[] { new JswUserState(userState) }); //$NON-NLS-1$
    }

    static final long serialVersionUID = 6817805126861541916L;
}
