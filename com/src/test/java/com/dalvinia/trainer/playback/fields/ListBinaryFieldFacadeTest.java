/*
 * Tests of the header list exposed by HttpRequestFieldFacade. Each test builds a GET request with
 * a header set, wraps it in the facade, and edits the list through getHeaderSet. It then assembles
 * getCurrentSource with an unextractable user state and compares the whole request text. The
 * expected strings show the request line followed directly by the first header. Each header ends
 * in CRLF, and one more CRLF closes the header block.
 */
package com.dalvinia.trainer.playback.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The header list of a recorded request, edited through its field facade: only a header added
 * to the list can be taken out again, and a header can be added to a request that has none.
 */
public class ListBinaryFieldFacadeTest
{
    @Test
    public void deletingARecordedHeaderIsRefusedAndLeavesTheRequestAsItWas() throws Exception
    {
        HttpTransaction transaction = new HttpTransaction();
        transaction.setRequest(new HttpRequest(new RequestLine("GET /p HTTP/1.1".getBytes(StandardCharsets.ISO_8859_1)),
            new HeaderSet(new String[] { "Host: example.test", "Accept: */*" }), null));
        HttpRequestFieldFacade request = new HttpRequestFieldFacade(transaction);

        try
        {
            // Index 1 is the recorded Accept header; deleting it is expected to throw
            // UnsupportedOperationException.
            request.getHeaderSet().deleteChild(1);
            fail("a recorded header was deleted");
        }
        catch (UnsupportedOperationException expected)
        {
        }
        // Both recorded headers are still present and in order, so the refused delete left no
        // partial change.
        assertEquals("GET /p HTTP/1.1Host: example.test\r\nAccept: */*\r\n\r\n", DataSourceAssembler.getValueAsString(
            new DataSourceAssembler(UserState.createUnextractableState()), request.getCurrentSource()));
    }

    @Test
    public void aHeaderAddedToARequestWithoutHeadersIsWrittenBeforeTheBlankLine() throws Exception
    {
        HttpTransaction transaction = new HttpTransaction();
        transaction.setRequest(new HttpRequest(new RequestLine("GET /p HTTP/1.1".getBytes(StandardCharsets.ISO_8859_1)),
            new HeaderSet(new String[0]), null));
        HttpRequestFieldFacade request = new HttpRequestFieldFacade(transaction);

        // The inserted text has no CRLF of its own; the expected output below shows that the line
        // ending and the closing blank line come from assembly.
        request.getHeaderSet().insertChild(0, new ByteArrayDataSource(DataSourceInitializer.createUserInitiatedContext(),
            "Host: example.test".getBytes(StandardCharsets.ISO_8859_1)));

        assertEquals(1, request.getHeaderSet().getChildren().size());
        assertEquals("GET /p HTTP/1.1Host: example.test\r\n\r\n", DataSourceAssembler.getValueAsString(
            new DataSourceAssembler(UserState.createUnextractableState()), request.getCurrentSource()));
    }
}
