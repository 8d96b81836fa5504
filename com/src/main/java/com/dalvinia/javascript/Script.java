package com.dalvinia.javascript;

import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This represents a piece of javascript text (i.e. the JavaScript text of a function).
 * 
 */
public abstract class Script implements Serializable {

    /**
     * Don't use this.
     */
    protected Script() {
        // do nothing
    }

    /**
     * Create a Script with the given name and script text.
     */
    public Script(String name, String scriptText) {
        _name = name;
        _script_text = scriptText;
    }

    /**
     * @return The user-defined name of this Script.
     */
    public String getName() {
        return _name;
    }

    /**
     * @return The text of the Script that was set at creation time.
     */
    public String getScriptText() {
        return _script_text;
    }

    /**
     * Each call enters and then leaves a context, so nested calls on the same thread just add
     * another entry and exit.
     */
    protected Object callFunction(String functionName, Object... functionArgs) {
        Context cx = VuContextFactory.enterVuContext();
        try {
            Scriptable scope = getScope(cx);
            Function fct = getFunction(functionName, cx);
            // The per-script scope is both scope and this. Any JavaScript or timeout error is
            // passed on to the caller.
            Object result = fct.call(cx, scope, scope, functionArgs);
            if (result instanceof NativeJavaObject) {
                result = ((NativeJavaObject) result).unwrap();
            }
            return result;
        } finally {
            VuContextFactory.exitVuContext();
        }
    }

    /**
     * Indicates if this script has a particular function, or not.
     *
     * @param functionName String identifying the function to check.
     * @return <tt>true</tt> if the script has the specified function.
     */
    public boolean hasFunction(String functionName) {
        Context cx = VuContextFactory.enterVuContext();
        try {
            getFunction(functionName, cx);
            return true;
        } catch (JavaScriptException jse) {
            // ignore;
        } catch (IllegalArgumentException iae) {
            // ignore
        } finally {
            // This line must exit the context entered above, as the other methods do, so enter and
            // exit stay balanced on this thread.
            VuContextFactory.exitVuContext();
        }
        return false;
    }

    /**
     * This method uses the internal scope and functions cache.
     * 
     * @param functionName
     * @param cx
     * @return The named function of this script.
     */
    protected synchronized Function getFunction(String functionName, Context cx) {
        // Deserialization skips field initializers for transient fields, so the cache is null
        // after a restore.
        if(_functions==null) {
            // used when js is restored from file
            _functions = new HashMap<String, Function>();
        }
        Function fct = _functions.get(functionName);
        if (fct == null) {
            Scriptable scope = getScope(cx);
            // This evaluates the whole script text again into the scope that getScope already
            // evaluated it into, so top-level statements run twice.
            cx.evaluateString(scope, _script_text, "script", 1, null);
            Object fu = scope.get(functionName, scope);
            if (fu instanceof Function) {
                fct = (Function) fu;
            } else {
                // This will be thrown whether it's due to the functionName
                // not being found or whether the functionName was found but
                // it's not a function object. If we catch it, we won't be
                // able to tell if it failed from getting the function, or
                // from the JavaScript not working for another reason.
                throw new IllegalArgumentException(TextFactory.getText(
                        "script_support.function_not_found", new Object[] { functionName }));
            }
            _functions.put(functionName, fct);
        }
        return fct;
    }

    private synchronized Scriptable getScope(Context cx) throws JavaScriptException {
        if (_scope == null) {
            Scriptable shared = getSharedScope(cx);
            // create a new scope that has it's prototype (as opposed to parent)
            // set as 'shared'
            Scriptable scope = cx.newObject(shared);
            // With the shared scope as prototype, names the script defines stay in this scope and
            // cannot modify the sealed shared scope.
            scope.setPrototype(shared);
            scope.setParentScope(null);
            // set the script text on the scope at this point
            cx.evaluateString(scope, _script_text, _name, 1, null);
            _scope = scope;
        }
        return _scope;
    }

    /**
     * The shared scope is built once per class loader and then sealed, so all Scripts and threads
     * can read it.
     */
    private static synchronized ScriptableObject getSharedScope(Context cx) {
        if (SHARED_SCOPE == null) {
            // use the ImporterTopLevel scope to enable us to use Java classes
            // using JavaScript scripts
            SHARED_SCOPE = new ImporterTopLevel(cx);
            // load the packages
            cx.evaluateString(SHARED_SCOPE,
                    "RegExp; getClass; java; Packages; JavaAdapter; importPackage(org.openqa.selenium); importPackage(org.openqa.selenium.interactions);", "preLoad", 0, null);
            // lock the scope for multi-thread support
            SHARED_SCOPE.sealObject();
        }
        return SHARED_SCOPE;
    }

    /**
     * Test for parse errors in js. This will return null for no error or the error message.
     * 
     * @param script The script text to being compiled
     * @return <tt>null</tt> on success, or a possible string describing the failure.
     */
    public static String getCompileError(String script) {
        String retval = null;
        Context cx = VuContextFactory.enterVuContext();
        try {
            // need a scope to compile against
            Scriptable shared = getSharedScope(cx);
            Scriptable scope = cx.newObject(shared);
            scope.setPrototype(shared);
            scope.setParentScope(null);
            // The script is evaluated, not just compiled, so top-level code runs here. Other
            // exceptions, including timeouts, are not caught and reach the caller.
            cx.evaluateString(scope, script, "script line ", 1, null);
        } catch (EcmaError ex) {
            retval = ex.getErrorMessage();
        } catch (EvaluatorException ee) {
            retval = ee.getMessage();
        } finally {
            VuContextFactory.exitVuContext();
        }
        return retval;
    }

    /** The user-defined name of this Script. */
    private String _name;

    /** The text that defines the Script. */
    private String _script_text;

    /** The internal scope used to for this Script. */
    private transient Scriptable _scope = null;
    /** The internal cache of functions that have been seen in this scope */
    private transient HashMap<String, Function> _functions = new HashMap<String, Function>();

    /** The internal scope shared by all Scripts. */
    private static ScriptableObject SHARED_SCOPE = null;

    /**
     * _scope and _functions are transient, so a restored script rebuilds them on first use.
     */
    private static final long serialVersionUID = -2868140291792456532L;
}
