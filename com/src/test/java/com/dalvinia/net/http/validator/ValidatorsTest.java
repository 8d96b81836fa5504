/*
 * Each check parses a response from raw HTTP text and hands it to a validator together with a
 * transaction rebuilt from a recorded request and status. validate returns null when the response
 * passes and a message naming the values involved when it fails. Status checks take the allowed
 * codes from the recording, size checks have an inclusive minimum and -1 for no bound, and content
 * checks cover plain text, inverted matching, regular expressions and a rule that must build its
 * validator from its current content.
 */
package com.dalvinia.net.http.validator;

import static org.junit.Assert.*;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.Http1xResponseParser;
import com.dalvinia.net.http.validator.global.ContentValidationRule;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The validators that decide whether a replayed transaction failed: status code against the
 * recorded one, content length bounds, and content that must (not) be present.
 */
public class ValidatorsTest
{
    /**
     * Content-Length comes from body.length(), which equals the byte count only because the tests
     * pass ASCII text; the whole message goes in one buffer, so the parser must be complete after
     * this single call.
     */
    private static HttpResponse response(String status, String body) throws Exception
    {
        Http1xResponseParser parser = new Http1xResponseParser();
        parser.parseData(ByteBuffer.wrap(("HTTP/1.1 " + status + "\r\nContent-Type: text/html\r\nContent-Length: "
            + body.length() + "\r\n\r\n" + body).getBytes()));
        assertTrue(parser.isComplete());
        return parser.peekResponse();
    }

    /**
     * The recorded response carries just the given status, with an empty body.
     */
    private static HttpTransaction recorded(String request, String status) throws Exception
    {
        Http1xRequestParser parser = new Http1xRequestParser();
        parser.parseData(ByteBuffer.wrap(request.getBytes()));
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(parser.peekRequest());
        txn.setResponse(response(status, ""));
        return txn;
    }

    @Test
    public void statusCodesAllowedByTheRecording() throws Exception
    {
        HttpTransaction ok = recorded("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "200 OK");
        FreeformStatusValidator v = FreeformStatusValidator.newDefaultFromTransaction(ok);
        assertNull(v.validate(ok, new UserState(), response("200 OK", "x")));
        String err = v.validate(ok, new UserState(), response("500 Server Error", "x"));
        assertNotNull(err);
        assertTrue(err, err.contains("500") && err.contains("200"));
        // The recording answered 200 to a plain GET, so a 304 is refused; the next case adds
        // If-Modified-Since to the recorded request and the same 304 passes.
        assertNotNull("304 only for a conditional GET", v.validate(ok, new UserState(), response("304 Not Modified", "")));

        HttpTransaction conditional = recorded("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nIf-Modified-Since: Thu, 01 Jan 2026 00:00:00 GMT\r\n\r\n", "200 OK");
        v = FreeformStatusValidator.newDefaultFromTransaction(conditional);
        assertNull(v.validate(conditional, new UserState(), response("304 Not Modified", "")));

        HttpTransaction missing = recorded("GET /gone HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "404 Not Found");
        v = FreeformStatusValidator.newDefaultFromTransaction(missing);
        // With 404 recorded, both the page coming back (200) and the same 404 pass, while another
        // error such as 403 fails.
        assertNull("the page came back", v.validate(missing, new UserState(), response("200 OK", "x")));
        assertNull(v.validate(missing, new UserState(), response("404 Not Found", "x")));
        assertNotNull(v.validate(missing, new UserState(), response("403 Forbidden", "x")));
    }

    @Test
    public void sizeAndContent() throws Exception
    {
        HttpTransaction txn = recorded("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "200 OK");
        UserState state = new UserState();

        SizeValidator size = new SizeValidator(10, 100);
        // Exactly 10 characters passes, so the minimum is inclusive.
        assertNull(size.validate(txn, state, response("200 OK", "0123456789")));
        String small = size.validate(txn, state, response("200 OK", "tiny"));
        // tiny is 4 characters against a minimum of 10, so the message carries the length, the
        // word minimum and the bound.
        assertTrue(small, small.contains("4") && small.contains("minimum") && small.contains("10"));
        // The char array starts as 101 NUL characters, which replace turns into 101 x characters,
        // one over the maximum of 100.
        String big = size.validate(txn, state, response("200 OK", new String(new char[101]).replace('\0', 'x')));
        assertTrue(big, big.contains("101") && big.contains("maximum") && big.contains("100"));
        assertNull("no bounds: anything", new SizeValidator(-1, -1).validate(txn, state, response("200 OK", "")));

        HttpResponse page = response("200 OK", "<html>Welcome back, Order #4711</html>");
        ContentValidator content = new ContentValidator();
        content.setContentSource(new FixedValueSource("Welcome".getBytes()));
        assertNull(content.validate(txn, state, page));
        String err = content.validate(txn, state, response("200 OK", "<html>Please log in</html>"));
        assertTrue(err, err.contains("Welcome") && err.contains("not found"));
        // An empty body fails too, since the text cannot be found in it.
        assertNotNull("no content at all fails", content.validate(txn, state, response("200 OK", "")));

        // From here a match is the failure: the page holding Welcome is refused and the page
        // without it passes.
        content.setMatchIsError(true);   // e.g. an error text that must not show up
        err = content.validate(txn, state, page);
        assertTrue(err, err.contains("Welcome") && err.contains("was found"));
        assertNull(content.validate(txn, state, response("200 OK", "<html>Please log in</html>")));

        ContentValidator regex = new ContentValidator();
        regex.setTreatAsRegularExpression(true);
        regex.setContentSource(new FixedValueSource("Order #\\d+".getBytes()));
        // The pattern's \d+ matches 4711 in Order #4711, while Order #none has no digits after the
        // hash.
        assertNull(regex.validate(txn, state, page));
        assertNotNull(regex.validate(txn, state, response("200 OK", "Order #none")));
        regex.setContentSource(new FixedValueSource("Order #(".getBytes()));
        err = regex.validate(txn, state, page);
        // Order #( has an unclosed group and cannot compile; validate returns a message naming the
        // pattern instead of throwing.
        assertTrue("a bad pattern is a failure, not an exception: " + err, err.contains("Order #("));

        // A validator with no content source set fails rather than passing.
        assertNotNull("no source configured", new ContentValidator().validate(txn, state, page));
    }

    @Test
    public void contentRuleUsesItsChangedContent() throws Exception
    {
        HttpTransaction txn = recorded("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "200 OK");
        ContentValidationRule rule = new ContentValidationRule();
        rule.setOmitForFlaggedRecording(false);
        rule.setMatchContent("Welcome");
        assertNotNull(rule.getValidatorFor(txn));
        rule.setMatchContent("Goodbye");
        // A fresh validator is requested after the change; its message naming Goodbye shows it was
        // built from the new content, and its failure on a page holding Goodbye shows this rule's
        // validator treats the text being present as an error.
        String err = rule.getValidatorFor(txn).validate(txn, new UserState(), response("200 OK", "<html>Goodbye</html>"));
        assertTrue(err, err != null && err.contains("Goodbye"));
    }
}
