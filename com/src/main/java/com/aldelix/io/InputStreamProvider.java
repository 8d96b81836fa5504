package com.aldelix.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something whose content can be read as a stream.
 */
public interface InputStreamProvider
{
    /**
     * @return a new stream over the content, positioned at its start.
     */
    public InputStream getInputStream() throws IOException;
}
