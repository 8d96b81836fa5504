/*
 * Base for a struct field whose byte offset is fixed when it is constructed.
 */
package com.dalvinia.windows.util;

import java.nio.ByteBuffer;

public abstract class StructMember<V> {
    protected final int _offset_bytes;
    protected final int _size_bytes;

    protected StructMember(StructBuilder struc, int alignment,
                           int sizeof_member) {
        // Both fields are set before addMember reads them through this.
        _offset_bytes = struc.alignMember(alignment);
        _size_bytes = sizeof_member;
        struc.addMember(this);
    }

    public abstract V read(ByteBuffer buf);
}
