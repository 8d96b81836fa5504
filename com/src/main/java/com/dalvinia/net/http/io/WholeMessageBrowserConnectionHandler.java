/*
 * Writes a fully buffered HTTP response back to the browser through a SimpleAssembler.
 * startResponse loads the current transaction's response into the assembler and marks a response
 * in progress. fillOutputBuffer then copies assembler bytes into the output buffer until the
 * assembler reports complete. When output finishes, responseCompleted clears the flag and the
 * assembler's message. filterResponseForProxy adds a proxy support header to 401 responses.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.ByteBuffer;

public class WholeMessageBrowserConnectionHandler extends BrowserConnectionHandler
{
	public WholeMessageBrowserConnectionHandler(IOChannelRunner ioChannelRunner, ChannelConnection channelConnection)
	{
		super(ioChannelRunner, channelConnection);
	}

    @Override
    protected void handleOutputComplete()
    {
        // With a whole-buffered message the response completes with the write.
        responseCompleted();
    }

    @Override
    protected boolean haveDataToWrite()
    {
        // Data remains only while the assembler has not yet written the whole message.
        return !_assembler.isComplete();
    }

    @Override
    protected boolean haveResponseToWrite()
    {
        // A response can be written as soon as there is a current transaction.
        if (null ==_current_txn)
            return false;
        else
            return true;
    }

    @Override
    protected void startResponse() {
        _assembler.setMessage(_current_txn.getResponse(), _current_txn);
        _response_in_progress = true;
    }

    @Override
    protected boolean responseInProgress() {
        return _response_in_progress;
    }

    @Override
    protected void responseCompleted()
    {
        super.responseCompleted();
        _response_in_progress = false;
        _assembler.setMessage(null, null);
    }

    @Override
    protected int fillOutputBuffer(ByteBuffer dst)
    {
        // Returns 0 once the assembler has written everything, so no further bytes are added to
        // dst.
        if(_assembler.isComplete())
            return 0;

        int message_bytes_written = _assembler.writeBytes(dst);
        if(_debug_progress)
            Debug.log.out("WholeMessageBrowserConnectionHandler.fillOutputBuffer(): # bytes written to buffer = "+message_bytes_written);

        return message_bytes_written;
    }

    public HttpResponse filterResponseForProxy(HttpResponse response)
    {
        if(response.getStatusLine().getStatusCode() == 401)
        {
            // Add the proxy support header to authentication challenges
            HeaderSet headerSet = response.getHeaders();
            headerSet = addProxySupportHeader(headerSet);
            // A new HttpResponse is built with the extended header set, keeping the original
            // status line and body.
            return new HttpResponse(response.getStatusLine(), headerSet, response.getBody());
        }
        return response;
    }

    protected HttpAssembler<? super HttpResponse> _assembler = new SimpleAssembler();
    private boolean _response_in_progress = false;
}
