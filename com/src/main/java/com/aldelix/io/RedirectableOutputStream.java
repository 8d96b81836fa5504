package com.aldelix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A class to add a redirectOutput method to OutputStream.
 */

public class RedirectableOutputStream extends FilterOutputStream
{
    /**
     * Create a new redirectable output stream that wraps <code>out</code>
     */
    public RedirectableOutputStream(OutputStream out)
    {
        super(out);
    }

    /**
	 * Redirects output to a new stream replacing the current one.  This does
	 * <em>not</em> close the old stream.
	 *
	 * @param out new output stream to use as the destination for all
	 * output.
     */
    public void redirectOutput(OutputStream out)
    {
    	// The old stream stays open, so the caller still owns it and must close it.
    	this.out = out;
    }

    /**
     * Get the currently used output.
     */
    public OutputStream getCurrentOutput()
    {
    	return out;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this output stream.
     */
	@Override
    public void write(byte b[], int off, int len)
        throws IOException
    {
        // Writes the array in one call, instead of FilterOutputStream's default of one write per
        // byte.
        out.write(b, off, len);
    }
}
