/*
 * Shared base for window stations and desktops that holds the native handle and an optional name
 * and reads object information by code. The raw bytes from the native query are wrapped in native
 * byte order and viewed as UTF-16 chars, with one trailing NUL stripped to give the name or type
 * string.
 */
package com.dalvinia.windows.ui;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.windows.WindowsHandle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

abstract class AbstractUserInterfaceContainerObject extends WindowsHandle {
    private String _name;

    /**
     * Information codes passed as code_UOI to getUserInformation.
     */
    protected static final int UOI_FLAGS = 1;
    protected static final int UOI_NAME = 2;
    protected static final int UOI_TYPE = 3;
    protected static final int UOI_USER_SID = 4;
    protected static final int UOI_HEAPSIZE = 5;
    protected static final int UOI_IO = 6;

    protected AbstractUserInterfaceContainerObject(long handle, String name) {
        super(handle);
        _name = name;
    }

    public String getName()
            throws CodedSystemException {
        // Queried at most once when no name was supplied; any result is then cached, even an empty
        // string.
        if (_name == null) {
            _name = getUserInformationString(UOI_NAME);
        }
        return _name;
    }

    public String getTypeName()
            throws CodedSystemException {
        return getUserInformationString(UOI_TYPE);
    }

    protected String getUserInformationString(int code_UOI)
            throws CodedSystemException {
        CharBuffer charBuf = getUserInformationAsBuffer(code_UOI).asCharBuffer();
        if (charBuf.hasRemaining()) {
            int lim = charBuf.limit();
            // Example: 6 bytes for a, b, NUL give three chars, and the limit drops from 3 to 2,
            // yielding "ab"; an empty array skips this and yields an empty string.
            if (charBuf.get(lim - 1) == 0) {
                charBuf.limit(lim - 1);
            }
        }
        return charBuf.toString();
    }

    protected ByteBuffer getUserInformationAsBuffer(int code_UOI)
            throws CodedSystemException {
        return ByteBuffer.wrap(getUserInformation(code_UOI)).order(
                ByteOrder.nativeOrder());
    }

    protected native synchronized byte[] getUserInformation(int code_UOI)
            throws CodedSystemException;

    public native synchronized void clearDacl()
            throws CodedSystemException;
}
