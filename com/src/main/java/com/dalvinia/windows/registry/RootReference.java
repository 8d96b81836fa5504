/*
 * Wraps a root-key handle as a reference that opens a RegistryRoot for that handle and equals any
 * other RootReference holding the same handle.
 */
package com.dalvinia.windows.registry;

/**
 * A registry-reference to a root-key (such as HKEY_LOCAL_MACHINE).
 **/
public final class RootReference implements RegistryReference
{
    public RootReference (final int root)
    {
        // Masks to the unsigned value, so int -1 is stored as 4294967295 rather than -1L.
        this (root & 0xFFFFFFFFL);
    }
    RootReference (final long root)
    {
        _handle = root;
    }

    public RegistryRoot openKey (int desiredAccess)
    {
        return new RegistryRoot (_handle);
    }

    @Override
    public int hashCode ()
    {
        return (this.getClass ().hashCode () ^ (int) _handle);
    }
    @Override
    public boolean equals (final Object that)
    {
        return (that instanceof RootReference) && (this._handle == ((RootReference) that)._handle);
    }


    private final long _handle;
    private static final long serialVersionUID = 743591505061041046L;
}
