/*
 * Splits a multipart message body into one list field of form fields. The first line of the body
 * is taken as the boundary. For each part, the headers are parsed, a name is picked from a header,
 * the bytes up to the next boundary become the value, and a file-upload or name-value child is
 * added to a shared ListFieldFactory. Every step advances one ByteBuffer, so the reads must happen
 * in this order, and the offsets handed to child factories are relative to the start of each part.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.parsing.HeaderParser;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.TerminationDetector;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.FileUploadFieldFactory;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.NameValueFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Parser for <a href="http://www.w3.org/Protocols/rfc1341/7_2_Multipart.html">mime multipart messages</a>.
 */
public class MultipartParser implements BinaryParser {

    /**
     * Shared instance; each parse works only on local variables.
     */
    public static final MultipartParser INSTANCE = new MultipartParser();

    @Override
    public boolean shouldParse(BaseBinaryFieldFacade field) {
        if (!field.isDescendentOfType(FieldType.MessageBody)) return false;
        if (!(field instanceof HeaderTaggedFieldFacade)) return false;
        final HeaderTaggedFieldFacade ff = (HeaderTaggedFieldFacade)field;
        final HeaderSet headers = ff.getHeaders();
        if (headers == null) return false;
        final HeaderValueAttributesMap hvam = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
        if (hvam == null) return false;
        
        
        // Matches any multipart subtype, such as "multipart/form-data" or "multipart/mixed"; a
        // message body without headers or a Content-Type is left alone.
        return hvam.getBaseValue().startsWith("multipart/");
    }

    @Override
    public ParsedBinaryFieldData parse(final BinaryValueFieldData msg) throws ParsingException {
        final ListFieldFactory factory = new ListFieldFactory(msg, null);
        factory.addType(FieldType.FormField);
        
        final TerminationDetector lastlengthlf = new TerminationDetector();
        final ByteBuffer bb = msg.getSliceOfValue();
        final ByteArrayBuffer buffer = new ByteArrayBuffer();
        byte lb = 0;
        
        // Reads the opening boundary line; when the detector has consumed a byte past the line
        // end, the position steps back so the header parser reads that byte again.
        while (bb.hasRemaining()) {
            lb = bb.get();
            if (!lastlengthlf.isTerminatorDetected(lb)) {
                buffer.addByte(lb);
            }
            else {
                if (lastlengthlf.isLastByteExtra()) {
                    bb.position(bb.position() - 1);
                }
                break;
            }
        }
        
        /* 
         * Apparently, some messages have extra whitespace before the terminator.
         */
        while ((buffer.getByte(buffer.getDataLength() - 1) == '\r') || (buffer.getByte(buffer.getDataLength() - 1) == '\n')) {
            buffer.removeByte();
        }
        
        // The boundary without its line ending, e.g. "--xyz" when the body starts with
        // "--xyz\r\n"; this exact byte sequence is what ends each part's value below.
        final byte[] lastboundary = buffer.getByteArrayCopy();
        lastlengthlf.reset();
        
        final byte[] msgarray = bb.array();
        
        do {
            final int start = bb.position();
            final HeaderParser parser = new HeaderParser();
            parser.parseData(bb);
            
            // now we know enough to have the content disposition
            final HeaderSetMap mainmap = parser.peekMap();
            // Header used for the name: Content-Disposition first, then Content-ID, otherwise the
            // part's first header.
            int index = mainmap.findHeaderIndex(HeaderID.CONTENT_DISPOSITION);
            if (index == -1) index = mainmap.findHeaderIndex(HeaderID.CONTENT_ID);
            if (index == -1) index = 0;
            // Header value positions from the parser are relative to the part start, so start is
            // added to index into the whole message array.
            final HeaderValueAttributesMap hvam = new HeaderValueAttributesMap(msgarray, start + mainmap.getHeaderValueIndex(index), mainmap.getHeaderValueLength(index));
            int nameindex = hvam.getDetailValueStart("name");
            int namelength = 0;
            // Without a name attribute, the entire header value serves as the name.
            if (nameindex == -1) {
                nameindex = start + mainmap.getHeaderValueIndex(index);
                namelength = mainmap.getHeaderValueLength(index);
            } else {
                namelength = hvam.getDetailValueLength("name");
            }

            final boolean isfile = (hvam.getDetailValueStart("filename") >= 0);
            // find the data
            final ConfigurableTerminationDetector control = new ConfigurableTerminationDetector(lastboundary);
            final int dstart = bb.position();
            
            // Advances until the full boundary has been seen, which leaves the position just past
            // the boundary; that is why the boundary length is subtracted below.
            while (true) {
                boolean terminated = control.isTerminated(bb.get());
                if (terminated) {
                    break;
                }
            }
            
            final int length = bb.position() - lastboundary.length - dstart;
            final int fullLength = bb.position() - lastboundary.length - start;
            // we need to remove the extra newline...

            lastlengthlf.reset();

            // now we need to loop backwards to find the end of the value
            int valuelength = length;
            // Walks backwards from the end of the data until a line ending is detected, so the
            // newline before the boundary is left out of the value; in the extra-byte case one
            // byte is given back.
            while (!lastlengthlf.isTerminatorDetected(msgarray[dstart + valuelength-- - 1])) {}
            
            if (lastlengthlf.isLastByteExtra()) {
                valuelength++;
            }
            
            // this is a file upload
            if (isfile) {
                // File parts also record the position of the filename attribute, relative to the
                // part start.
                final FileUploadFieldFactory newfactory = factory.startFileUpload(start, fullLength);            
                newfactory.setName(nameindex - start, namelength);
                newfactory.setValue(dstart - start, valuelength);
                newfactory.setFilename(hvam.getDetailValueStart("filename") - start, hvam.getDetailValueLength("filename"));
                newfactory.createField();
            }
            else {
                final NameValueFieldFactory nvfactory = factory.startNameValuePair(start, bb.position() - start);            
                nvfactory.setName(nameindex - start, namelength);
                nvfactory.setValue(dstart - start, valuelength);
                nvfactory.createField();
            }
            
            // after this needs to be terminators
            boolean finalblock = isContentDone(bb);
            if (finalblock) break;

            consumeTerminators(bb);
        } while (true);     
        
        return factory.createField();
    }                                         
    
    private boolean isContentDone(final ByteBuffer bb) {
        // Peeks up to two bytes and restores the position unless both are '-', so the buffer is
        // left where it was when more parts follow.
        byte c1 = bb.get();
        
        if (c1 != '-') {
            bb.position(bb.position() - 1);
            return false;
        }

        c1 = bb.get();
        
        if (c1 != '-') {
            // step back over both bytes read
            bb.position(bb.position() - 2);
            return false;
        }
        
        return true;    
    }
    
    private void consumeTerminators(final ByteBuffer bb) {
        // Skips up to and including one line ending, stepping back one byte when the detector read
        // a byte beyond it.
        final TerminationDetector detector = new TerminationDetector();
        byte b1;
        
        do {
            b1 = bb.get();
        } while (!detector.isTerminatorDetected(b1));

        if (detector.isLastByteExtra()) {
            bb.position(bb.position() - 1);
        }
    }

    @Override
    public String getName() {
        return TextFactory.getText("Parser.Multipart.name");
    }

    @Override
    public FieldFacadeRelativeUID getIdentity() {
        return new FieldFacadeRelativeUID("Multipart");
    }
    
    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public ParserConfiguration getConfiguration() {
        // With no configuration, ParserPreferences records this parser's identity "Multipart"
        // instead.
        return null;
    }
}
