/*
 * Extracts the text of the first title element from a response's text content, reading up to a
 * size hint taken from SystemProperties. The matched text passes through an entity decoder wrapped
 * around a filter that intercepts ISO control characters and captures nothing for them, and is
 * then trimmed. No response, no text, no match and running out of memory all yield an empty
 * string.
 */
package com.dalvinia.net.http.naming;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.encoding.CharacterInterceptDecoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class InnerHtmlTitleExtractor implements HttpTitleExtractor {

    @Override
    public String extractTitle(HttpTransaction txn, boolean pageTitle)
    {
        HttpResponse resp = txn.getResponse();
        if(resp == null)
            return "";
        try
        {
            String htmlTitle = resp.getTextContent(_head_size_limit);
            if(htmlTitle==null) {
                return "";
            }

            Matcher m = _title_pattern.matcher(htmlTitle);
            if(!m.find())
                return "";
            CharSequence decoded = _filter.toDecodedForm(CharBuffer.wrap(m.group(1)));
            htmlTitle = decoded.toString().trim();
            // When the decoder returns something other than a StringBuilder, the trimmed text is
            // copied into a new String.
            if(!(decoded instanceof StringBuilder))
                htmlTitle = new String(htmlTitle);
            return htmlTitle;
        }
        catch(java.lang.OutOfMemoryError ex) {
            // suppress message
            return "";
        }
    }

    /**
     * The lazy group with DOTALL stops at the first closing tag, even across lines, and the \s*
     * parts keep surrounding whitespace out of group 1, so "<TITLE>\n Home </title>" gives "Home".
     */
    private final Pattern _title_pattern = Pattern.compile("<title>\\s*(.*?)\\s*</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private final int _head_size_limit = SystemProperties.getInstance().getHtmlHeadScanSizeHint();
    private final IVariableDecoder _filter;

    InnerHtmlTitleExtractor()
    {
        _filter = EntityDecoder.suggestDecoder(new ControlCodeFilter());
    }

    static class ControlCodeFilter extends CharacterInterceptDecoder
    {
        ControlCodeFilter()
        {
            super(IVariableDecoder.NULL_DECODER);
        }

        @Override
        protected boolean shouldInterceptCharacter(int ch)
        {
            return Character.isISOControl(ch);
        }

        @Override
        protected void captureInterceptedByte(byte b, ByteArrayBuffer buffer)
        {
            // do nothing
        }

        @Override
        protected void captureInterceptedCharacter(int ch, StringBuilder buffer)
        {
            // do nothing
        }
    }
}
