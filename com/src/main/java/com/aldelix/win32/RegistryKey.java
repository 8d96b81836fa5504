/*
 * Serializable holder of a registry root number and an optional subkey path, which converts itself
 * into the newer registry reference types.
 */
package com.aldelix.win32;

import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RootReference;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.Serializable;

/** @deprecated use {@link RegistryReference} instead */
@Deprecated
public class RegistryKey implements Serializable {
    private RegistryKey(int root, String path) {
        this._root = root;
        this._path = path;
    }

    public RegistryReference upgradeToReference() {
        RegistryReference ref = new RootReference(_root);
        // A null path gives just the root reference; otherwise the path becomes a subkey reference
        // under that root.
        if (_path != null) {
            ref = new SubKeyReference(ref, _path);
        }

        return ref;
    }

    private final int _root;

    private final String _path;

    private static final long serialVersionUID = -8981277172776211446L;
}
