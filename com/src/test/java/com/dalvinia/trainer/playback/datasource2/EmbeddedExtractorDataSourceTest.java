/*
 * Tests of EmbeddedExtractorDataSource. In the first test, the response carries the header X-Sid:
 * inner and the user state holds sid as "outer". The embedded source's extractor copies the header
 * into sid, and its wrapped UserStateSource reads sid back. The result "inner" shows the wrapped
 * source sees the extracted value. After reset, a plain UserStateSource still reads "outer", so
 * the outer state is unchanged. The second test swaps the wrapped source through
 * AbstractDataSource.replaceReference and checks that the result holds the replacement.
 */
package com.dalvinia.trainer.playback.datasource2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.TransactionLocalUserState;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A value that runs an extractor on the response being processed and writes a source that reads
 * what the extractor took, as a cookie processor assembles it, and how a replacement reaches
 * that wrapped source.
 */
public class EmbeddedExtractorDataSourceTest
{
    @Test
    public void extractedVariableIsOnlySeenByTheWrappedSource() throws Exception
    {
        UserState user_state = new UserState();
        // This outer value is read back after reset to show the extraction did not overwrite it.
        user_state.setVariable("sid", "outer".getBytes(StandardCharsets.US_ASCII));
        HttpResponse response = new HttpResponse(new StatusLine("HTTP/1.1 200 OK".getBytes(StandardCharsets.US_ASCII)));
        response.setHeaders(new HeaderSet(new String[] { "X-Sid: inner" }));
        // The TransactionLocalUserState pairs the user state with the response the header
        // extractor reads from.
        DataSourceAssembler assembler = new DataSourceAssembler(new TransactionLocalUserState(user_state, response), new HttpTransaction());

        EmbeddedExtractorDataSource embedded = new EmbeddedExtractorDataSource(DataSourceInitializer.createAutomaticContext(),
            new HeaderValueExtractor(HeaderID.getId("X-Sid"), "sid", null),
            new UserStateSource(DataSourceInitializer.createAutomaticContext(), "sid"));
        assertEquals("inner", DataSourceAssembler.getValueAsString(assembler, embedded));

        // Had the extractor written into user_state itself, the read below would return "inner"
        // instead of "outer".
        assembler.reset();
        assertEquals("outer", DataSourceAssembler.getValueAsString(assembler,
            new UserStateSource(DataSourceInitializer.createAutomaticContext(), "sid")));
    }

    @Test
    public void aReplacementOfTheWrappedSourceIsTakenIntoTheResult()
    {
        UserStateSource wrapped = new UserStateSource(DataSourceInitializer.createAutomaticContext(), "sid");
        EmbeddedExtractorDataSource embedded = new EmbeddedExtractorDataSource(DataSourceInitializer.createAutomaticContext(),
            new HeaderValueExtractor(HeaderID.getId("X-Sid"), "sid", null), wrapped);
        UserStateSource replacement = new UserStateSource(DataSourceInitializer.createAutomaticContext(), "session");

        // The result is cast back to EmbeddedExtractorDataSource below, so replaceReference is
        // expected to return an embedded source around the replacement, not the replacement
        // itself.
        DataSource replaced = AbstractDataSource.replaceReference(embedded, wrapped, replacement);

        assertSame(replacement, ((EmbeddedExtractorDataSource) replaced).getSource());
    }
}
