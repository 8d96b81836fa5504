/*
 * Gathers what the native commit needs to write a cache record into fields: a URL, a local file
 * name, a status line with headers, two timestamps and an entry type. Loading the class runs
 * WindowsServices.winInit() before commit can be called.
 */
package com.dalvinia.windows.inet;

import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.StatusLine;

import java.io.File;

public final class CacheEntry
{
    private final String _file_name;
    private String _url;

    CacheEntry(String url, String fileName)
    {
        _url = url;
        _file_name = fileName;
    }

    public File getFile()
    {
        return new File(_file_name);
    }

    /**
     * Only the first call moves the constructor's URL into _origin_url. After setLocation(a) and
     * then setLocation(b), _origin_url still holds the constructor's URL and _url holds b.
     */
    public void setLocation(String url)
    {
        if (url == null)
        {
            throw new NullPointerException("url");
        }
        if (_origin_url == null)
        {
            _origin_url = _url;
        }
        _url = url;
    }

    public void setExpirationTime(long time)
    {
        _expires = time;
    }

    public void setLastModifiedTime(long time)
    {
        _last_modified = time;
    }

    public void setHeaders(StatusLine status, HeaderSet headers)
    {
        StringBuilder builder = new StringBuilder(256);
        // The status line, a CRLF, then the header set's string form are stored together as one
        // text block.
        builder.append(status).append("\r\n").append(headers);
        _headers = builder.toString();
    }

    public void setCacheEntryType(int type)
    {
        _cache_entry_type = type;
    }

    @SuppressWarnings("unused") //used by JNI
    private String _origin_url = null;
    @SuppressWarnings("unused") //used by JNI
    private String _headers = null;
    @SuppressWarnings("unused") //used by JNI
    private long _expires = -1;
    @SuppressWarnings("unused") //used by JNI
    private long _last_modified = -1;
    @SuppressWarnings("unused") //used by JNI
    private int _cache_entry_type = 1; //NORMAL_CACHE_ENTRY

    public native void commit() throws CodedSystemException;

    static
    {
        WindowsServices.winInit();
    }
}
