package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * A {@link CachedParameterValue} created as the original value
 * of a Registry parameter. This caches the value and the parameter's
 * {@linkplain RegistryType Registry type}. The type is used to 
 * restore the parameter's value as stored. The type is stored in a 
 * raw form and resolved to a {@link RegistryType} instance lazily.
 * 
 **/
class StandardCachedParameterValue<J> extends CachedParameterValue<J> implements Serializable
{
    private final J _cached_value;
    /**
     * Transient, so it is null after deserialization; getType rebuilds it from the stored native
     * code.
     */
    private transient RegistryType<J> _type;
    private final int _native_type_code;
    

    // ///////////////////////////////////////////////////
    // Construction, reading
    // ///////////////////////////////////////////////////

    /**
     * Constructs a cached parameter-value from a known value.
     * @param reference     the reference to the parent key from which the value was cached
     * @param parameter     the name of the value of which to take a cached snapshot
     * @param type          the type of the value being snap-shotted
     * @param value         the cached value
     */
    StandardCachedParameterValue (
            final RegistryReference reference,
            final String parameter,
            final RegistryType<J> type,
            final J value
        )
    {
        super (reference, parameter);
        _type = type;
        // The code is taken before the null check on value, so a null type fails here first.
        _native_type_code = type.getNativeType ();
        // Null values are rejected, so getCachedValue never returns null.
        if (value == null)
            throw new NullPointerException ("value");
        else
            _cached_value = value;
    }

    /**
     * Reads a value from the registry with a known host-object and
     * assumed type, and snap-shots the value and type as a cached 
     * parameter-value.
     * @param <J>           the type of data to snapshot and cache
     * @param reference     the reference to the parent key from which the value was cached
     * @param key           the key from which to read the value
     * @param param_name    the name of the value of which to take a cached snapshot
     * @param type          the type of the value being snap-shotted
     * @return a cached snapshot of the named parameter's initial value and type
     * @throws IOException on communication or access failures
     * @throws NoSuchElementException if no such parameter exists
     */
    static <J> StandardCachedParameterValue<J> readAndCaptureStoredValue (
            final RegistryReference reference,
            final RegistryKey key,
            final String param_name,
            final RegistryType<J> type
        )
        throws IOException, NoSuchElementException
    {
        final J cached = type.getValue (key, param_name);
        return new StandardCachedParameterValue<J> (reference, param_name, type, cached);
    }


    // ///////////////////////////////////////////////////
    // Access
    // ///////////////////////////////////////////////////

    @Override // CachedParameterValue
    public J getCachedValue ()
    {
        return _cached_value;
    }

    // ///////////////////////////////////////////////////
    // Implementation
    // ///////////////////////////////////////////////////

    @Override // CachedParameterValue
    protected void restoreValue (final RegistryKey key) throws IOException
    {
        // Resolving the type can fail with InvalidRegistryTypeException when the stored code is
        // not recognized, and in that case nothing is written.
        getType ().setValue (key, _param_name, _cached_value);
    }

    /**
     * Resolves the type of this parameter.
     * @return the resolved type
     * @throws InvalidRegistryTypeException if the native-type code is not recognized
     */
    private synchronized RegistryType<J> getType () 
        throws InvalidRegistryTypeException
    {
        if (_type == null)
        {
            // The cast is unchecked; it relies on the code having come from a RegistryType<J> at
            // construction time.
            _type = (RegistryType<J>) RegistryType.fromNativeType (_native_type_code);
        }
        return _type;
    }



    private static final long serialVersionUID = 0x01L;
}
