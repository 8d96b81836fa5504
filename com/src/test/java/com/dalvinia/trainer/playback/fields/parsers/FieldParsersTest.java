/*
 * Feeds hand-built request bodies to JSONParser and MultipartParser and checks the field tree they
 * return, and steps a ConfigurableTerminationDetector through a byte sequence one byte at a time.
 * The helpers convert text to ISO-8859-1 bytes and back, so each character stands for exactly one
 * byte.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import static org.junit.Assert.*;

import com.dalvinia.trainer.playback.fields.BaseBinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.CompositeFieldData;
import com.dalvinia.trainer.playback.fields.FileUploadFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * How the body parsers split a request body into fields: a JSON list cut off before its end,
 * a multipart file part without a name, and the boundary that ends a multipart part.
 */
public class FieldParsersTest
{
    private static BaseBinaryValueFieldData body(String text)
    {
        // ISO-8859-1 maps each character to one byte, so the byte length equals the text length.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return new BaseBinaryValueFieldData(bytes, bytes.length);
    }

    private static String text(ParsedBinaryFieldData field)
    {
        return StandardCharsets.ISO_8859_1.decode(field.getValue()).toString();
    }

    /** The texts of the field's children, in order. */
    private static List<String> children(ParsedBinaryFieldData field)
    {
        List<String> texts = new ArrayList<String>();
        // The field must be composite and its children parsed binary fields, or the casts throw
        // ClassCastException.
        for (Object child : ((CompositeFieldData<?>) field).getChildren())
            texts.add(text((ParsedBinaryFieldData) child));
        return texts;
    }

    @Test(timeout = 10000)
    public void aJsonListCutOffBeforeItsEndKeepsTheItemsItHas() throws Exception
    {
        // The body is ["a", "b" with no closing bracket; the test timeout also fails the test if
        // the parser keeps waiting for the end.
        ParsedBinaryFieldData list = JSONParser.INSTANCE.parse(body("[\"a\", \"b\""));

        assertEquals(List.of("a", "b"), children(list));
    }

    @Test
    public void aMultipartFilePartWithoutANameIsNamedByItsDisposition() throws Exception
    {
        // The file part has a filename parameter but no name parameter.
        ParsedBinaryFieldData parts = MultipartParser.INSTANCE.parse(body(
                "--XyZ\r\n"
                + "Content-Disposition: form-data; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n"
                + "\r\n"
                + "hello\r\n"
                + "--XyZ--\r\n"));

        FileUploadFieldData<?> file = (FileUploadFieldData<?>) ((CompositeFieldData<?>) parts).getChildren().iterator().next();
        // Without a name, the name field holds the whole Content-Disposition value.
        assertEquals("form-data; filename=\"a.txt\"", text(file.getNameField()));
        // The CRLF before the closing boundary is not part of the value.
        assertEquals("hello", text(file.getValueField()));
        assertEquals("a.txt", text(file.getFilenameField()));
    }

    @Test
    public void theTerminatorIsFoundRightAfterARepeatOfItsFirstByte()
    {
        ConfigurableTerminationDetector detector = new ConfigurableTerminationDetector("--XyZ".getBytes(StandardCharsets.ISO_8859_1));
        // Trace of "a---XyZ": bytes 1 and 2 match "--", byte 3 is "-" where "X" is due, so the
        // match must restart with bytes 2 and 3 as "--" for "XyZ" to complete it at byte 6.
        byte[] input = "a---XyZ".getBytes(StandardCharsets.ISO_8859_1);

        // Every byte before the last must report no termination, including the partial matches.
        for (int i = 0; i < input.length - 1; i++)
            assertFalse("at byte " + i, detector.isTerminated(input[i]));
        assertTrue(detector.isTerminated(input[input.length - 1]));
    }
}
