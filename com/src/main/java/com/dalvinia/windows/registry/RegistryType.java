package com.dalvinia.windows.registry;

import com.dalvinia.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;

/** 
 * Types of values to be stored in the Registry.
 **/
public abstract class RegistryType<J>
{
    private final int _native_type;

    RegistryType (int native_type)
    {
        _native_type = native_type;
        // Each constant registers itself here under its code, so the array must exist before any
        // constant is built; that holds only because the array's declaration comes before the
        // constants in this class.
        TYPES[native_type] = this;
    }

    /**
     * Stores a value of this type in a named parameter.
     * @param key       the key in whose parameter to store the value
     * @param param     the name of the parameter under which to store the value
     * @param value     the value to store
     * @throws IOException on communication or access failures
     */
    public abstract void setValue (RegistryKey key, String param, J value) throws IOException;

    /**
     * Reads a value previously stored in a parameter as this type.
     * @param key       the key of which to read the named parameter's value
     * @param param     the name of the parameter the value of which to read
     * @return the value stored as this type in the parameter
     * @throws IOException on communication or access failures
     * @throws NoSuchElementException if no such parameter exists
     */
    public abstract J getValue (RegistryKey key, String param) 
        throws IOException, NoSuchElementException;


    /** Get the Registry type number for this type **/
    public int getNativeType ()
    {
        return _native_type;
    }

    /**
     * Indexed by native type code; codes 0 to 11 fit, and slots without a constant stay null so
     * lookup reports them as invalid.
     */
    private static RegistryType<?> [] TYPES = new RegistryType<?> [RegistryKey.NUM_KNOWN_TYPES];

    // ////////////////////////////////////////////////////////////////////////
    // Simple, concrete types
    // ////////////////////////////////////////////////////////////////////////

    /** String 'type'. */
    public static RegistryType<String> TYPE_STRING = new RegistryType<String> (RegistryKey.REG_SZ) {
        public void setValue (RegistryKey key, String param,String value) throws IOException {
            key.setStringValue (param, value);
        }
        public String getValue (RegistryKey key, String param) throws IOException, NoSuchElementException {
            return key.getStringValue (param);
        }
    };
    /** Expandable String 'type.' */
    public static RegistryType<String> TYPE_EXPAND_STRING = new RegistryType<String> (RegistryKey.REG_EXPAND_SZ) {
        public void setValue (RegistryKey key, String param,String value) throws IOException {
            key.setExpandableStringValue (param, value);
        }
        public String getValue (RegistryKey key, String param) throws IOException, NoSuchElementException {
            return key.getExpandableStringValue (param);
        }
    };
    /** Binary 'type.' */
    public static RegistryType<byte[]> TYPE_BINARY = new RegistryType<byte[]> (RegistryKey.REG_BINARY) {
        public void setValue (RegistryKey key, String param,byte [] value) throws IOException {
            key.setBinaryValue (param, value);
        }
        public byte [] getValue (RegistryKey key, String param) throws IOException, NoSuchElementException {
            return key.getBinaryValue (param);
        }
    };
    /** integer 'type.' */
    public static RegistryType<Integer> TYPE_DWORD = new RegistryType<Integer> (RegistryKey.REG_DWORD) {
        public void setValue (RegistryKey key, String param,Integer value) throws IOException {
            key.setIntValue (param, value);
        }
        public Integer getValue (RegistryKey key, String param) throws IOException, NoSuchElementException {
            return key.getIntValue (param);
        }
    };
    /** Multi-String 'type.' */
    public static RegistryType<Collection<String>> TYPE_MULTI_STRING = new RegistryType<Collection<String>> (RegistryKey.REG_MULTI_SZ) {
        public void setValue (RegistryKey key, String param,Collection<String> value) throws IOException {
            key.setMultiStringValue (param, value);
        }
        public Collection<String> getValue (RegistryKey key, String param) throws IOException, NoSuchElementException {
            return key.getMultiStringValue (param);
        }
    };
    /** Long ('integer') 'type.' */
    public static RegistryType<Long> TYPE_QWORD = new RegistryType<Long> (RegistryKey.REG_QWORD) {
        public void setValue (RegistryKey key, String param,Long value) throws IOException {
            key.setLongValue (param, value);
        }
        public Long getValue (RegistryKey key, String param) throws IOException, NoSuchElementException {
            return key.getLongValue (param);
        }
    };

    /**
     * Finds the known registry-type corresponding to a Native Type code, if any.
     * @param native_type_code      a value as returned by {@link #getNativeType()}
     * @return the corresponding type
     * @throws InvalidRegistryTypeException if no type is associated with this code 
     */
    public static RegistryType<?> fromNativeType (final int native_type_code) 
        throws InvalidRegistryTypeException
    {
        RegistryType<?> t = null;
        // Codes outside the table's range are not indexed, so an out-of-range code ends in the
        // exception below rather than an array error.
        if (Utils.checkBoundries (0, native_type_code, TYPES.length))
        {
            t = TYPES [native_type_code];
        }
        // A null slot means no constant was created for that code, either because the code is
        // unknown or because it is not mapped here.
        if (t == null)
            throw new InvalidRegistryTypeException (native_type_code);
        return t;
    }
}
