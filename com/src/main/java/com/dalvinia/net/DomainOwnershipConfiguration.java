/*
 * Keeps a read-only snapshot of domain ownership keys, taken once from the given collection.
 */
package com.dalvinia.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The domains whose ownership the user has proven, each with its key.
 */
public class DomainOwnershipConfiguration implements Serializable {
    public DomainOwnershipConfiguration(Collection<DomainOwnershipKey> keys) {
        // The copy keeps later changes to the caller's collection out; a null collection throws
        // NullPointerException here.
        _keys = Collections.unmodifiableList(new ArrayList<DomainOwnershipKey>(keys));
    }

    public List<DomainOwnershipKey> getDomainOwnershipKeys() {
        return _keys;
    }

    private final List<DomainOwnershipKey> _keys;

    private static final long serialVersionUID = 1L;
}
