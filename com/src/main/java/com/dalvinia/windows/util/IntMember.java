/*
 * Four-byte, four-aligned int field of a struct layout, read at its fixed offset.
 */
package com.dalvinia.windows.util;

import java.nio.ByteBuffer;

public class IntMember extends StructMember<Integer> {
    public IntMember(StructBuilder builder) {
        super(builder, 4, 4);
    }

    @Override
    public Integer read(ByteBuffer buf) {
        return (readInt(buf));
    }

    public int readInt(ByteBuffer buf) {
        // Absolute read: ignores buf's position and uses buf's byte order.
        return (buf.getInt(_offset_bytes));
    }
}
