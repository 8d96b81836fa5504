/*
 * Runs a JavaScript action script through the VUScript base. execute() calls the script's execute
 * function with the test-case context wrapped in a JswActionContext. getDatasetsRequired() turns
 * the script's getDatasetsRequired result into a String array.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.Debug;
import com.dalvinia.javascript.VUScript;
import com.dalvinia.javascript.wrappers.JswActionContext;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.io.Serializable;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

/**
 * Wraps a JavaScript action script whose execute() function is called with the action context.
 * Results other than null or undefined are returned as strings.
 */
public class VUActionScript extends VUScript implements Serializable {
    private static final long serialVersionUID = -3059239995308118310L;

    public VUActionScript(String datasetName, String script) {
        super(datasetName, script);
    }

    public Object execute(SteppedTestcaseExecutionContext context) {
        Object returnValue = callFunction("execute", new JswActionContext(context));
        // Null and JavaScript undefined are passed back unchanged, so callers can tell "no result"
        // apart from an empty string.
        if(returnValue == null || returnValue instanceof Undefined) {
            return returnValue;
        }
        // Any other result, such as a number, becomes its string form.
        return returnValue.toString();
    }

    public String[] getDatasetsRequired() {
        Object returnValue;
        // An IllegalArgumentException or EvaluatorException from the call gives an empty array, so
        // a script without a usable function needs no datasets; only the evaluator error is
        // logged.
        try {
            returnValue = callFunction("getDatasetsRequired");
        } catch (java.lang.IllegalArgumentException e) {
        	return new String[0];
        } catch (org.mozilla.javascript.EvaluatorException e) {
        	Debug.log.out("bad javascript in getDatasetsRequired() - ",e);
        	return new String[0];
        }
        if (returnValue == null) {
            return new String[0];
        } else if (returnValue instanceof String) {
            // A single string result is wrapped as a one-element array.
            String[] ans = new String[1];
            ans[0] = (String)returnValue;
            return ans;
        } else if (returnValue instanceof NativeArray) {
            NativeArray a = (NativeArray) returnValue;
            // Sized from the array length and filled by index, so a JavaScript `['a', 'b']` gives
            // {"a", "b"}, while indexes with no entry stay null.
            String[] result = new String[(int) a.getLength()];
            Object[] keys = a.getIds();
            for(Object key : keys) {
                int key_int = ((Integer)key);
                Object value = a.get(key_int, null);
                if(value instanceof String) {
                    result[key_int] = (String)value;
                } else {
                    // Any element that is not a string rejects the whole array instead of being
                    // skipped.
                    throw new IllegalArgumentException("The getDatasetsRequired() function in the script returned an array with an unexpected type: " + value.getClass().getSimpleName());
                }
            }
            return result;
        } else {
            // Any other return type, such as a number or an object, also throws.
            throw new IllegalArgumentException("The getDatasetsRequired() function in the script returned an unexpected type: " + returnValue.getClass().getSimpleName());
        }
    }
}
