/*
 * Names a registry sub-key by a parent reference plus a backslash-joined path, and opens it by
 * opening the parent and then the path beneath it. Nested references collapse, so the stored
 * parent is never itself a SubKeyReference.
 */
package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * A reference to a sub-key within the registry.
 **/
public final class SubKeyReference implements RegistryReference
{
    /** Reference against a root, for a child sub-key. */
    public SubKeyReference (final RegistryRoot root, final String keyname)
    {
        this (root.createReference (), keyname);
    }
    /** Reference against some parent reference, for a child sub-key. */
    public SubKeyReference (final RegistryReference parent, final String keyname)
    {
        if (parent == null | keyname == null)
            throw new NullPointerException ();
        RegistryReference pref;
        String kname;
        // Flattens nesting: parent R with name "A", plus keyname "B", yields parent R and name
        // "A\B", so equal paths built in different ways compare equal.
        if (parent instanceof SubKeyReference)
        {
            final SubKeyReference pref2 = (SubKeyReference) parent;
            pref = pref2._parent;
            kname = pref2._keyname + '\\' + keyname;
        }
        else
        {   pref = parent;
            kname = keyname;
        }
        _parent = pref;
        _keyname = kname;
    }


    public RegistryKey openKey (int desiredAccess) throws IOException
    {
        // The parent is opened with the fixed access mask 131072 whatever desiredAccess is. It is
        // closed in the finally block after the child open is tried, whether or not that succeeds.
        RegistryKey parent_key = _parent.openKey (131072);
        try
        {
            RegistryKey child = parent_key.openSubKey (_keyname, desiredAccess);
            return child;
        }
        finally
        {
            parent_key.close ();
        }
    }

    @Override
    public int hashCode ()
    {
        return (this.getClass ().hashCode () ^ Integer.rotateLeft (_parent.hashCode (), 3) ^ Integer.rotateRight (_keyname.hashCode (), 4));
    }

    @Override
    public boolean equals (Object obj)
    {
        if (obj == this)
            return true;
        else if (obj instanceof SubKeyReference)
        {
            SubKeyReference thatr = (SubKeyReference) obj;
            return _keyname.equals (thatr._keyname) && _parent.equals (thatr._parent);
        }
        else
            return false;
    }


    

    private final RegistryReference _parent;
    private final String _keyname;

    private static final long serialVersionUID = -5490996590887003291L;
}
