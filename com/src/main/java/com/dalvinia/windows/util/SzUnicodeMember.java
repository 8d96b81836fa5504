/*
 * Fixed-capacity UTF-16 string field of maxSize_chars * 2 bytes at 2-byte alignment, read up to
 * its first NUL.
 */
package com.dalvinia.windows.util;

import com.dalvinia.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class SzUnicodeMember extends StructMember<CharSequence> {
    public SzUnicodeMember(StructBuilder struc, int maxSize_chars) {
        super(struc, 2, maxSize_chars * 2);
    }

    @Override
    public CharSequence read(ByteBuffer buf) {
        // Note: this returns a view into buf!
        ByteBuffer view = buf.asReadOnlyBuffer();
        // Gives the view buf's byte order so the chars decode the same way as buf.
        view.order(buf.order());

        // Offsets are relative to buf's position: with 8 chars the window spans 16 bytes, and "hi"
        // then NUL yields length 2.
        int offset_bytes = _offset_bytes + buf.position();
        view.position(offset_bytes);
        view.limit(offset_bytes + _size_bytes);
        CharBuffer ret = view.asCharBuffer();

        int nullPos = StringUtils.positionOf(ret, (char) 0);
        if (nullPos >= 0) {
            ret.limit(nullPos);
        }
        return (ret);
    }
}
