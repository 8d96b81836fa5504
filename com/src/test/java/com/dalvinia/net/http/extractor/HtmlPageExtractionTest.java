/*
 * Each test wraps an HTML string in an HttpResponse through the response helper and runs one
 * extractor against a fresh UserState. It then reads the stored variable back as bytes decoded
 * with a charset. FormBodyExtractor takes a whole form by index. HtmlTagExtractor is composed from
 * iterators, filters and attribute extractors that narrow down to one element and one attribute.
 */
package com.dalvinia.net.http.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.html.FilteredHtmlElementExtractor;
import com.dalvinia.net.http.extractor.html.FirstHtmlElementIterator;
import com.dalvinia.net.http.extractor.html.HtmlAttributeExtractor;
import com.dalvinia.net.http.extractor.html.HtmlElementMatchFilter;
import com.dalvinia.net.http.extractor.html.HtmlTagExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.parsing.html.ElementType;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Values taken from a recorded page by the HTML extractors: the HTML scanning (comments, scripts,
 * forms, inputs, selects and options) and the entity and form-URL encoding of what is taken.
 */
public class HtmlPageExtractionTest
{
    /**
     * Decoys sit around the one real form and the one real link: a form and a link inside a
     * comment, markup in script strings, and "<form>" as title text. A wrong extracted value shows
     * which scanning rule failed.
     */
    private static final String PAGE =
          "<html><head><title>Order <form> here</title></head><body>\n"
        + "<!-- <form action=\"/old\"><input type=\"hidden\" name=\"ghost\" value=\"x\"></form>\n"
        + "     <a class=\"next\" href=\"/commented\">old</a> -->\n"
        + "<script>var s = '<a class=\"next\" href=\"/scripted\">';</script>\n"
        + "<form action=\"/save\" method=\"post\">\n"
        + " <input type=hidden name=token value=\"a&amp;b c\">\n"
        + " <INPUT TYPE=\"text\" name=\"q\" value='caf&#233;'>\n"
        + " <input type=\"checkbox\" name=\"opt\" value=\"1\">\n"
        + " <input type=\"checkbox\" name=\"keep\" value=\"on\" checked>\n"
        + " <input type=\"text\" name=\"off\" value=\"z\" disabled>\n"
        + " <input type=\"submit\" name=\"go\" value=\"Go\">\n"
        + " <select name=\"size\"><option value=\"s\">Small<option value=\"m\" selected>Medium<option>Large</select>\n"
        + " <select name=\"color\"><option>Red</option><option value=\"g\">Green</option></select>\n"
        + " <script>document.write('<input type=\"hidden\" name=\"fake\" value=\"f\">');</script>\n"
        + " <select name=\"many\" multiple><option value=\"1\" selected>One</option><option value=\"2\">Two"
        + "<option value=\"3\" selected=\"selected\">Three</select>\n"
        + " <input type=\"password\" name=\"pw\">\n"
        + "</form>\n"
        + "<p><a href=\"/page?id=7&amp;s=2\" class=\"next\">next</a></p>\n"
        + "</body></html>\n";

    @Test
    public void wholeFormIsTakenAsTheBrowserWouldSubmitIt() throws Exception
    {
        UserState state = new UserState();
        // Index 0 lands on the /save form, so neither the title text nor the commented form counts
        // as a form.
        new FormBodyExtractor("form", 0).extractData(null, response(PAGE), state, null);
        // Derived from PAGE. &amp; is decoded, then form-encoded (a%26b+c), and &#233; becomes
        // %C3%A9. The unchecked box, the disabled field, the submit button and the scripted input
        // are left out. size takes its selected option, and color takes its first option's text,
        // having no value attribute. many gives one pair per selected option, and pw without a
        // value gives "pw=".
        assertEquals("token=a%26b+c&q=caf%C3%A9&keep=on&size=m&color=Red&many=1&many=3&pw=",
                     new String(state.getVariable("form"), StandardCharsets.ISO_8859_1));

        try
        {
            // The only form here is inside a comment, so no source is found and the extractor
            // throws.
            new FormBodyExtractor("form", 0).extractData(null, response("<p>no <!-- <form> --> form</p>"), state, null);
            fail("a form in a comment was taken");
        }
        catch (ExtractorSourceNotFoundException expected)
        {
        }
    }

    @Test
    public void formIndexPicksTheLaterForm() throws Exception
    {
        UserState state = new UserState();
        // Index 1 takes only the second form's fields.
        new FormBodyExtractor("form", 1).extractData(null, response(
            "<form action=\"/a\"><input type=\"hidden\" name=\"first\" value=\"1\"></form>\n"
            + "<form action=\"/b\"><input type=\"hidden\" name=\"second\" value=\"2\"></form>\n"), state, null);
        assertEquals("second=2", new String(state.getVariable("form"), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void pathPartOfAnUnquotedLinkAtThePageEnd() throws Exception
    {
        UserState state = new UserState();
        // The value after the "/item/" prefix runs up to the '>' that ends the unquoted href,
        // giving "42".
        new ContentUrlPartialPathExtractor("/item/".getBytes(StandardCharsets.US_ASCII), "item")
            .extractData(null, response("<p><a href=/item/42>Item</a>"), state, null);
        assertEquals("42", new String(state.getVariable("item"), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void linkAndFieldAreFoundByTheirAttributesAndEntityDecoded() throws Exception
    {
        DataSourceInitializer init = DataSourceInitializer.createAutomaticContext();
        UserState state = new UserState();

        // the href of the link whose class is "next", not the commented or scripted ones
        new HtmlTagExtractor(ElementType.A,
                             new FilteredHtmlElementExtractor(HtmlElementMatchFilter.createAttributeMatcher(init, "class", "next"),
                                                              new HtmlAttributeExtractor(init, "href")),
                             "next").extractData(null, response(PAGE), state, null);
        // Unlike the form body, the attribute is only entity-decoded (&amp; to &), with no URL
        // encoding.
        assertEquals("/page?id=7&s=2", new String(state.getVariable("next"), StandardCharsets.UTF_8));

        // the value of the input named "q" inside a form
        new HtmlTagExtractor(new FirstHtmlElementIterator(ElementType.FORM,
                                 new FirstHtmlElementIterator(ElementType.INPUT,
                                     new FilteredHtmlElementExtractor(HtmlElementMatchFilter.createAttributeMatcher(init, "name", "q"),
                                                                      new HtmlAttributeExtractor(init, "value")))),
                             "q").extractData(null, response(PAGE), state, null);
        // The é comes from decoding &#233;, stored as UTF-8 bytes.
        assertEquals("caf\u00e9", new String(state.getVariable("q"), StandardCharsets.UTF_8));
    }

    private static HttpResponse response(String html)
    {
        // The content is UTF-8 bytes. PAGE is plain ASCII, so any non-ASCII character in a result
        // comes from entity decoding.
        HttpResponse response = new HttpResponse(new StatusLine("HTTP/1.1 200 OK".getBytes(StandardCharsets.US_ASCII)));
        response.setContent(new ByteArrayBuffer(html.getBytes(StandardCharsets.UTF_8)));
        return response;
    }
}
