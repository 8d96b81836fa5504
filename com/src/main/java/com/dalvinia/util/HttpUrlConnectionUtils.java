package com.dalvinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * This class contains utility methods for HttpUrlConnection.
 */
public class HttpUrlConnectionUtils
{
    /**
     * Reads the content of an http response after getting a <code>URLConnection</code> to an http url.
     *
     * @param connection The <code>URLConnection</code> to read the content of.
     * @param response_buffer The buffer to read the http content into.
     * @param read_limit The maximum number of response bytes to read.
     */
    public static int readContent(URLConnection connection, byte[] response_buffer, int read_limit) throws IOException
    {
        InputStream is = connection.getInputStream();

        int byte_count = 0;
        int read_result = 0;
        // Loops because a single read may return fewer bytes than requested; read_limit must not
        // exceed the buffer length.
        do
        {
            // A read of -1 at end of stream is not added to the count, so the returned total is
            // the bytes actually read when the stream ends before read_limit.
            read_result = is.read(response_buffer, byte_count, read_limit-byte_count);
            if (read_result > 0) byte_count += read_result;
        }
        while (read_result>0 && byte_count < read_limit);

        return byte_count;
    }
}
