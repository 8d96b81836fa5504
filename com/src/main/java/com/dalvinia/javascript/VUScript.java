package com.dalvinia.javascript;

import com.dalvinia.net.http.UserState;

import java.util.HashMap;

/**
 * This is the base class that holds the common features of the classes {@link ExtractorScript}
 * and {@link DatasourceScript}.
 * 
 */
public class VUScript extends Script {

    /**
     * See {@link Script#Script()}.
     */
    protected VUScript() {
        super();
    }

    /**
     * See {@link Script#Script(String, String)}.
     */
    public VUScript(String name, String scriptText) {
        super(name, scriptText);
    }

    /**
     * Call the getExampleUserstateVariables() function if it exists in this VU script.
     * 
     * @param userState The UserState that should be populated with the example variables.
     */
    @SuppressWarnings("unchecked")
    public void initUserState(UserState userState) {
        // The function receives one dummy "abc" argument.
        Object[] userStateVariables = new Object[] { "abc" }; //$NON-NLS-1$
        if( !hasFunction("getExampleUserstateVariables"))
            return;
        Object returned =
                callFunction(
                        "getExampleUserstateVariables", //$NON-NLS-1$
                                userStateVariables);
        // Only a HashMap result is used; the converter unwraps Java objects, so a plain JS object
        // may not arrive in that form.
        if (returned instanceof HashMap) {
            HashMap<Object, Object> userStateVariableValues =
                    (HashMap<Object, Object>) returned;
            for (Object var : userStateVariableValues.keySet()) {
                // values are stored in the platform default encoding
                userState.setVariable(var.toString(), userStateVariableValues
                        .get(var).toString().getBytes());
            }
        }
    }
}
