/*
 * Tracks the running end offset while struct members are laid out in construction order.
 */
package com.dalvinia.windows.util;

public class StructBuilder {
    private int _offset;

    public StructBuilder() {
        _offset = 0;
    }

    public int alignMember(int alignment) {
        // Rounds up without moving _offset: offset 6, alignment 4 gives 6 % 4 = 2, a pad of 2, and
        // returns 8.
        int align_pad = _offset % alignment;
        if (align_pad != 0) {
            align_pad = alignment - align_pad;
        }
        return (_offset + align_pad);
    }

    public void addMember(StructMember<?> member) {
        if (_offset > member._offset_bytes) {
            throw new IllegalArgumentException();
        }
        _offset = member._offset_bytes + member._size_bytes;
    }
}
