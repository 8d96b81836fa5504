package com.dalvinia.javascript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Helper methods for converting JavaScript values into Java values.
 * <ul>
 * <li>The purpose of these methods is to convert JavaScript objects into Java objects that are
 * either Java primitive values, or Java representations of the JavaScript objects.</li>
 * <li>JavaScript values held as Doubles and Floats are converted to integer types when they have
 * no fractional part and fit in an int, because JavaScript can hold .0 values for what a normal
 * java value would consider integers.
 * <li>We should probably just wrap the Java number object in a Java number class and let the script
 * unwrap it rather than try and keep conversions pure.</li>
 * <li>We should consider using the JavaScript Date object for dates.</li>
 * </ul>
 * 
 */
@SuppressWarnings("nls")
public class JavaScriptConversions {

    /**
     * This method will extract the java value(s) out of a JavaScript Number, JavaScript String,
     * Boolean, Array or other object. For JavaScript Number objects the value will be converted into
     * an Integer when it has no fractional part and fits in an int.
     * 
     * @param object Object to convert into a Java representation.
     * @return The Java representation, or null if the object can't be converted.
     */
    public static Object convertToJava(Object object) {
        // Unsupported types such as functions, dates and other Java objects fall through and give
        // null, the same as undefined.
        Object converted = null;
        if (object == null
                || object == Context.getUndefinedValue()
                || object == Scriptable.NOT_FOUND) {
            // null, js undefined, js not_found
            return null;
        } else if (object instanceof Double || object instanceof Float) {
            // possible integer conversion
            Number number = (Number) object;
            if (isInteger(number) && number.intValue() == number.doubleValue()) {
                // Only whole values within the int range become Integers; 3e10 or Infinity stay as
                // they are rather than being clamped by intValue.
                converted = Integer.valueOf(number.intValue());
            } else {
                converted = number;
            }
        } else if (object instanceof Scriptable) {
            // convert JS objects to java objects
            Scriptable scriptable = (Scriptable) object;
            // This check must come before the array and object cases, because wrapped Java objects
            // are also Scriptable.
            if (object instanceof Wrapper) {
                // JS wrapper of a java class
                converted = convertToJava(((Wrapper) object).unwrap());
            } else if (isArray(scriptable)) {
                // array
                Object $len = scriptable.get("length", scriptable);
                // Without a numeric length the array case leaves null rather than an empty list.
                if ($len != null && $len instanceof Number) {
                    int len = ((Number) $len).intValue();
                    List<Object> array = new ArrayList<Object>(len);
                    for (int i = 0; i < len; i++) {
                        Object element = scriptable.get(i, scriptable);
                        array.add(convertToJava(element));
                    }
                    converted = array;
                }
            } else {
                // object
                // not sure how to handle functions
                Map<String, Object> dict = new HashMap<String, Object>();
                for (Object key : scriptable.getIds()) {
                    Object value;
                    String key_str = key.toString();
                    // Indexed properties must be read with the int overload; reading them by
                    // string key would not find them.
                    if (key instanceof Number && isInteger((Number) key)) {
                        value = scriptable.get(((Number) key).intValue(), scriptable);
                    } else {
                        value = scriptable.get(key_str, scriptable);
                    }
                    dict.put(key_str, convertToJava(value));
                }
                converted = dict;
            }
        } else if (object instanceof Number || object instanceof String || object instanceof Boolean
                || object instanceof Map || object instanceof List) {
            // Already converted, leave it alone
            converted = object;
        }
        return converted;
    }

    /**
     * Determine whether the given Number object is an integer value.
     * 
     * @param number The Number object to test.
     * @return True if the number has no fractional part.
     */
    private static boolean isInteger(Number number) {
        if (number instanceof Integer || number instanceof Long || number instanceof Byte) {
            // can't be a fraction
            return true;
        } else if (number instanceof Double || number instanceof Float) {
            // could be a fraction
            double value = number.doubleValue();
            // Infinity passes this test and NaN fails it, because NaN never equals itself.
            if ((value >= 0 && value == Math.floor(value))
                    || (value < 0 && value == Math.ceil(value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether the given Scriptable object is a JavaScript Array object.
     * 
     * @param scriptable The Scriptable object to test.
     * @return True if the object is a JavaScript Array.
     */
    private static boolean isArray(Scriptable scriptable) {
        // The prototype chain is walked so that objects derived from Array also count as arrays.
        for (; scriptable != null; scriptable = scriptable.getPrototype()) {
            if (scriptable.getClassName().equals("Array")) {
                return true;
            }
        }
        return false;
    }
}
