/*
 * Serves named byte arrays from a map and removes each entry on its first request, so a given
 * content can be fetched only once.
 */
package com.dalvinia.filing;

import com.aldelix.util.ByteArrayUtils;

import java.util.Collections;
import java.util.Map;

class SingleUseFileContentProvider extends FileContentProvider {
    // /////////////////////////////////////////////////////////////////////////////////
    // constructor
    // /////////////////////////////////////////////////////////////////////////////////

    public SingleUseFileContentProvider(Map<String, byte[]> data) {
        super(Collections.synchronizedMap(data));
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // required methods
    // /////////////////////////////////////////////////////////////////////////////////

    @Override
    public byte[] getContent(String content_name) {
        // The empty name always gets the same empty array and is never removed. Any other name
        // yields null once taken, and null if it was never present.
        if ("".equals(content_name)) {
            // consistent results for viewer
            return ByteArrayUtils.EMPTY_DATA;
        }
        // each content is handed out only once
        return _content.remove(content_name);
    }
}
