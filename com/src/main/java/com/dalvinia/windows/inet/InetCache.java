package com.dalvinia.windows.inet;

import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.win32.WindowsServices;

/**
 * The WinINet URL cache of the current user (the cache Internet Explorer uses).
 */
public final class InetCache
{
    /**
     * Never instantiated; all use goes through the static clearCache() and the constants.
     */
    private InetCache()
    {
    }

    /**
     * Deletes the cache entries of the given types (a mask of the *_CACHE_ENTRY types) whose URL
     * starts with url_prefix, all of them when url_prefix is null.
     * @throws CodedSystemException if an entry could not be deleted; the others are deleted anyway
     */
    public static native void clearCache(String url_prefix, int entry_types) throws CodedSystemException;

    /**
     * One bit of the entry_types mask; pass it alone or OR it with other *_CACHE_ENTRY bits.
     */
    public static final int NORMAL_CACHE_ENTRY = 0x00000001;

    /**
     * Loads native support before clearCache() can be linked or called.
     */
    static
    {
        WindowsServices.winInit();
    }
}
