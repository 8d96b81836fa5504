/*
 * Tests the two copying streams through their command-line mains and directly. A random file in a
 * per-test temporary folder is copied by each main and compared byte for byte; wrong argument
 * counts are checked by captured output and an empty folder; and a direct read sequence checks
 * what reaches the copy.
 */
package com.aldelix.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DuplicationInputStream FILE writes FILE.copy; DuplicationOutputStream FILE writes FILE.copy1
 * and FILE.copy2.
 */
public class DuplicationStreamsTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /** A file of 2500 random bytes: more than the mains' 1000-byte buffer, not a multiple of it. */
    private File randomFile(byte[] content) throws Exception {
        // The fixed seed gives the same content on every run, so a failure can be repeated.
        new Random(7).nextBytes(content);
        File file = new File(_temp.getRoot(), "data.bin");
        Files.write(file.toPath(), content);
        return file;
    }

    private static String printedBy(Runnable main) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The finally puts the real System.out back even if the main throws, so later tests still
        // print normally.
        System.setOut(new PrintStream(captured, true));
        try {
            main.run();
        } finally {
            System.setOut(original);
        }
        // trim drops surrounding white space such as a line ending, so the message compares
        // exactly.
        return new String(captured.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void theMainsWriteTheCopiesTheyName() throws Exception {
        byte[] content = new byte[2500];
        File file = randomFile(content);

        DuplicationInputStream.main(new String[] { file.getPath() });
        assertArrayEquals(content, Files.readAllBytes(new File(file.getPath() + ".copy").toPath()));

        DuplicationOutputStream.main(new String[] { file.getPath() });
        assertArrayEquals(content, Files.readAllBytes(new File(file.getPath() + ".copy1").toPath()));
        assertArrayEquals(content, Files.readAllBytes(new File(file.getPath() + ".copy2").toPath()));
    }

    @Test
    public void withoutExactlyOneFileNameTheMainsSaySoAndWriteNothing() {
        assertEquals("You must provide a filename.", printedBy(() -> DuplicationInputStream.main(new String[0])));
        assertEquals("You must provide a filename.", printedBy(() -> DuplicationOutputStream.main(new String[] { "a", "b" })));
        // Neither failing main created a file; randomFile is not called in this test, so the
        // folder starts empty.
        assertEquals(0, _temp.getRoot().list().length);
    }

    @Test
    public void onlyTheBytesReadAreCopiedAndNotTheEndOfStream() throws Exception {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        DuplicationInputStream in = new DuplicationInputStream(
                new ByteArrayInputStream("abcdef".getBytes(StandardCharsets.US_ASCII)), copy);
        byte[] buffer = new byte[8];

        // Reads 3 bytes into buffer offsets 2 to 4, then one byte, then only the 2 bytes left of
        // an 8-byte request; the -1 results are end of stream, and the copy must hold exactly the
        // six bytes.
        assertEquals(3, in.read(buffer, 2, 3));
        assertEquals('d', in.read());
        assertEquals(2, in.read(buffer));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer));
        assertEquals("abcdef", copy.toString("US-ASCII"));
    }
}
